/*
 * Maps a VirtualMachine query result to its name, a config context and its effective guest OS
 * family key.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.vm.config.VmConfigContext;

@QueryBinding("VirtualMachine")
public class HardwareConfigData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   /**
    * Filled from the vmConfigContextLite property, not a full config path.
    */
   @Property("VirtualMachine/vmConfigContextLite")
   public VmConfigContext vmConfigContext;

   @Property("VirtualMachine/effectiveGuestOsFamily")
   public String guestOsFamilyKey;
}
