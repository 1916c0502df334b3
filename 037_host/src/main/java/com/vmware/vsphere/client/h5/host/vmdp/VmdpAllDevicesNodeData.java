/*
 * Declares a HostSystem query whose annotated fields are filled from host properties and from
 * related managed objects. getVmdpDeviceNodeList turns those fields into rows for the DirectPath
 * I/O devices grid. It hands every fetched field, plus the queried object, to a
 * VmdpDeviceInfoConverter and returns that converter's node list. For this reason, the fields must
 * be populated before the method is called.
 */
package com.vmware.vsphere.client.h5.host.vmdp;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.host.model.VmDevicesData;

import java.util.List;

/**
 * Retrieves all data required to build VMDirect Path I/O devices Node Grid
 */
@QueryBinding(value = "HostSystem")
public class VmdpAllDevicesNodeData extends IdentifiableQueryBinding {
   /**
    * Follows the host's config manager to its PCI passthrough system and reads the passthrough
    * info from that object, not from the host itself.
    */
   @Relationship(value = "HostSystem/configManager/pciPassthruSystem")
   @Property(value = "HostPciPassthruSystem/pciPassthruInfo")
   public transient PciPassthruInfo[] hostPciPassthruInfo;

   @Property(value = "HostSystem/hardware/pciDevice")
   public transient PciDevice[] pciDevicesArray;

   @Property(value = "HostSystem/capability/deviceRebindWithoutRebootSupported")
   public boolean isHostRebindWithoutRebootCapable;

   /*Properties and relationships required to find assignable hardware objects*/
   @Relationship(value = "HostSystem/configManager/networkSystem")
   @Property(value = "HostNetworkInfo/networkInfo")
   public transient NetworkInfo networkInfo;

   @Relationship(value = "HostSystem/configManager/storageSystem")
   @Property(value = "HostStorageDeviceInfo/storageDeviceInfo")
   public transient StorageDeviceInfo storageDeviceInfo;

   /**
    * Only the reference to the assignable hardware manager is fetched here, not any of its data.
    */
   @Property(value = "HostSystem/configManager/assignableHardwareManager")
   public transient ManagedObjectReference assignableHwMor;

   @Property(value = "HostSystem/capability/assignableHardwareSupported")
   public boolean isHostAssignableHwCapable;

   @Property(value = "HostSystem/capability/assignHwPciConfigSupported")
   public boolean assignHwPciConfigSupported;

   /*Required for obtaining VM device data*/
   @NestedQueryBinding
   @Relationship(value = "HostSystem/vm")
   public VmDevicesData[] vmDevicesData;

   public List<VmdpDeviceNode> getVmdpDeviceNodeList() {
      // A new converter is built on each call, so the result reflects the field values at the time
      // of the call. The inherited provider is cast to a ManagedObjectReference and passed as the
      // last argument.
      VmdpDeviceInfoConverter deviceInfoConverter =
            new VmdpDeviceInfoConverter(
                  hostPciPassthruInfo,
                  pciDevicesArray,
                  networkInfo,
                  storageDeviceInfo,
                  assignableHwMor,
                  isHostAssignableHwCapable,
                  isHostRebindWithoutRebootCapable,
                  assignHwPciConfigSupported,
                  vmDevicesData,
                  (ManagedObjectReference)provider);

      return deviceInfoConverter.createVmdpAllDevicesNodeList();
   }
}
