/*
 * Declares the HostSystem properties and related objects to fetch for one host, then turns them
 * into the list of devices available for passthrough. Each field names its source path in
 * annotations, some through a related config manager object, and VM device data comes as a nested
 * binding over the host's VMs. getAvailableVmdpDeviceInfo passes every field, plus the host
 * reference, to VmdpDeviceInfoConverter and returns its enabled-device list.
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
public class VmdpDeviceInfoData extends IdentifiableQueryBinding {

   @Relationship("HostSystem/configManager/pciPassthruSystem")
   @Property("HostPciPassthruSystem/pciPassthruInfo")
   public transient PciPassthruInfo[] hostPciPassthruInfo;

   @Property("HostSystem/hardware/pciDevice")
   public transient PciDevice[] pciDevicesArray;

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
    * One nested record per VM of the host, used to find which VMs use each passthrough device.
    */
   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   VmDevicesData[] vmDevicesData;

   @Property("HostSystem/capability/deviceRebindWithoutRebootSupported")
   public boolean isHostRebindWithoutRebootCapable;

   /**
    * The inherited provider is cast to a managed object reference and used as the host reference,
    * which the converter resolves before mapping devices to VMs.
    */
   public List<VmdpDeviceInfo> getAvailableVmdpDeviceInfo() {

      VmdpDeviceInfoConverter converter = new VmdpDeviceInfoConverter(
            hostPciPassthruInfo, pciDevicesArray, networkInfo,
            storageDeviceInfo, assignableHwMor, isHostAssignableHwCapable,
            isHostRebindWithoutRebootCapable, assignHwPciConfigSupported,
            vmDevicesData, (ManagedObjectReference)provider);

      return converter.createEnabledVmdpDeviceInfoList();
   }
}
