package com.vmware.vsphere.client.vm.customizations.impl;

import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vm.util.FetchedManagedObject;

/**
 * Class used to centralize the fetching of the Customization specs
 * managers.
 */
public class VmCustomizationSpecService {

   /**
    * Get CustomizationSpecManager based on vc guid 
    * @param vcGuid target vc's guid.
    * @return CustomizationSpecManager for the given target 
    * @throws Exception
    */
   public FetchedManagedObject<CustomizationSpecManager> getCustomizationSpecManager(final String vcGuid) throws Exception {
      // One VcService per VC guid. The manager MoRef comes from that VC's service content.
      VcService vcService = VimSessionUtil.getService(vcGuid);
      ManagedObjectReference managerMor = vcService.getServiceInstance().getContent()
            .getCustomizationSpecManager();

      CustomizationSpecManager manager = (CustomizationSpecManager) ManagedObjectUtil
            .getManagedObject(managerMor);

      // Returns both MoRef and object, so callers can report which manager they used.
      return new FetchedManagedObject<CustomizationSpecManager>(managerMor, manager);
   }

   
   /**
    * Get CustomizationSpecManager based on given MoRef 
    * @param managedMor MoRef of target CustomizationSpecManager.
    * @return CustomizationSpecManager for the given target 
    * @throws Exception
    */
   public CustomizationSpecManager getCustomizationSpecManager(final ManagedObjectReference managedMor) throws Exception {
      // A MoRef of another type fails the cast with ClassCastException.
      return (CustomizationSpecManager) ManagedObjectUtil.getManagedObject(managedMor);
   }
}
