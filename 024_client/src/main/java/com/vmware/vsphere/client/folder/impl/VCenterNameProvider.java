/*
 * Returns, for many inventory object types, the name of the vCenter server an object belongs to,
 * keyed by the server GUID in the object's reference. A host client gets an empty string. A
 * missing reference, GUID or service raises a localized MethodFault. When no service name is
 * registered, the service URL is returned instead.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VCenterNameProvider implements PropertyProviderBean {

   private static final String RESOURCE_BUNDLE_NAME = VCenterNameProvider.class
         .getSimpleName();

   @type("VmwareDistributedVirtualSwitch," + 
         "DistributedVirtualSwitch," + 
         "Folder," +
         "Datacenter," +
         "ComputeResource," +
         "HostSystem," +
         "VirtualMachine," +
         "VirtualApp," +
         "ClusterComputeResource," +
         "ResourcePool," +
         "Network," +
         "DistributedVirtualPortgroup," + 
         "Datastore,"+
         "StoragePod,"+
         "sps:SpsStorageProfile," +
         "SpsStorageProfile," +
         "OpaqueNetwork")
   public String getVCenterName(ManagedObjectReference objectRef)
         throws Exception {

      // a host client has no vCenter name
      if (VimSessionUtil.isHostClient()) {
         return "";
      }

      // Both a null reference and an empty server GUID are rejected, because the GUID is the only
      // key used for the service and name lookups below.
      if (objectRef == null || StringUtil.isNullOrEmpty(objectRef.getServerGuid())) {
         throw new MethodFault(getLocalizedString("error.nullObject"));
      }

      VcService service = VimSessionUtil.getService(objectRef.getServerGuid());
      if (service == null) {
         throw new MethodFault(getLocalizedString("error.nullService"));
      }

      String vcName =
            VcServiceUtil.getServiceName(objectRef.getServerGuid());

      // For example, if getServiceName gives null or "" for the GUID, the caller sees the service
      // URL rather than an empty name.
      if (StringUtil.isNullOrEmpty(vcName)) {
         // fall back to the service URL
         return service.getServiceUrl();
      }

      return vcName;
   }

   /**
    * Keys are looked up in the bundle named after this class's simple name, loaded through its
    * class loader.
    */
   private String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, this.getClass()
            .getClassLoader());
   }
}
