/*
 * Binds host data from a query on a HostSystem and turns it into the device tree for the
 * direct-path view. The annotations map each field to a host property: PCI passthrough info, PCI
 * hardware, network and storage configuration, the assignable hardware manager, capability flags
 * and nested per-VM device data. getVmdpDeviceNodeList passes all of these to a
 * VmdpDeviceInfoConverter, which builds the node list.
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

@QueryBinding("HostSystem")
public class VmdpDeviceNodeData extends IdentifiableQueryBinding {

   /**
    * The relationship leads to the PCI passthrough manager, so the property path is read on that
    * manager rather than on the host.
    */
   @Relationship("HostSystem/configManager/pciPassthruSystem")
   @Property("HostPciPassthruSystem/pciPassthruInfo")
   public PciPassthruInfo[] hostPciPassthruInfo;

   @Property("HostSystem/hardware/pciDevice")
   public transient PciDevice[] pciDevicesArray;

   @Property("HostSystem/capability/deviceRebindWithoutRebootSupported")
   public boolean isHostRebindWithoutRebootCapable;

   // We need to look up all relevant PCI identification info
   @Relationship("HostSystem/configManager/networkSystem")
   @Property("HostNetworkInfo/networkInfo")
   public transient NetworkInfo networkInfo;

   @Relationship("HostSystem/configManager/storageSystem")
   @Property("HostStorageDeviceInfo/storageDeviceInfo")
   public transient StorageDeviceInfo storageDeviceInfo;

   @Property("HostSystem/configManager/assignableHardwareManager")
   public transient ManagedObjectReference assignableHwMor;

   @Property("HostSystem/capability/assignableHardwareSupported")
   public boolean isHostAssignableHwCapable;

   @Property("HostSystem/capability/assignHwPciConfigSupported")
   public boolean assignHwPciConfigSupported;

   /**
    * Nested binding: one VmDevicesData entry for each VM related to the host through
    * HostSystem/vm.
    */
   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   VmDevicesData[] vmDevicesData;

   public List<VmdpDeviceNode> getVmdpDeviceNodeList() {
      // A new converter is built from the current field values on every call. The provider is cast
      // to ManagedObjectReference, so the provider must be one.
      VmdpDeviceInfoConverter deviceInfoConverter =
            new VmdpDeviceInfoConverter(hostPciPassthruInfo, pciDevicesArray, networkInfo,
                  storageDeviceInfo, assignableHwMor, isHostAssignableHwCapable,
                  isHostRebindWithoutRebootCapable, assignHwPciConfigSupported, vmDevicesData, (ManagedObjectReference)this.provider);
      return deviceInfoConverter.createVmdpDeviceNodeList();
   }
}
