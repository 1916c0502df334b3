/*
 * Query-bound holder for one library item's OVF template hardware: the item name from ItemModel,
 * CPU and memory as typed objects, and each device list as an untyped Object whose shape the
 * reader must know. The fields are public and carry no logic; the binding fills them and readers
 * access them directly.
 */
package com.vmware.vsphere.client.library.h5model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.content.type.ovf.Cpu;
import com.vmware.content.type.ovf.Memory;

@QueryBinding("com.vmware.content.library.ItemModel")
public class OvfTemplateHardwareData extends IdentifiableQueryBinding {
   @Property("com.vmware.content.library.ItemModel/name")
   public String name;

   /**
    * Typed through the content OVF Cpu class, unlike the device lists below.
    */
   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.cpu")
   public Cpu cpu;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.memory")
   public Memory memory;

   /**
    * Untyped; its runtime type is whatever the query returns for vmTemplate.disks, as with the
    * other Object fields.
    */
   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.disks")
   public Object diskData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.nics")
   public Object nicData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.videoCards")
   public Object videoCardData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.drives")
   public Object driveData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.floppies")
   public Object floppyData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.diskControllers")
   public Object diskControllerData;

   @Property("com.vmware.content.type.ovf.OvfTemplate/vmTemplate.usbControllers")
   public Object usbControllerData;

   /**
    * Boxed, so null is possible alongside true and false and must be checked before unboxing.
    */
   @Property("com.vmware.content.type.ovf.OvfTemplate/isVappTemplate")
   public Boolean isVappTemplate;
}
