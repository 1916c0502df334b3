/*
 * Reads the alias mappings of a VM for the client data layer. The credentials are decrypted only
 * for the AliasManager call. They are then encrypted again and returned with the mappings, so the
 * caller can reuse them in later add or remove requests without ever receiving them in plain form.
 */
package com.vmware.vsphere.client.vm.guest.auth.impl;

import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.vm.guest.auth.GuestAuthSpec;
import com.vmware.vsphere.client.vm.guest.auth.GuestMappedAliasesData;

/**
 * PropertyProviderBean for guest alias management-related data.
 * Currently provides access to AliasManager.GuestMappedAliases
 * for a given VM reference.
 */
public class VmGuestAliasPropertyProvider implements PropertyProviderBean {

   /**
    * Unlike the mutation provider, this method does not catch errors: any exception from lookup,
    * decryption or listing goes straight to the caller.
    */
   @type("VirtualMachine")
   public GuestMappedAliasesData getGuestMappedAliases(ManagedObjectReference vmRef,
         GuestAuthSpec guestAuthSpec)
         throws Exception {
      AliasManager aliasMgr = VmGuestUtilities.getAliasManager(vmRef);

      GuestMappedAliasesData result = new GuestMappedAliasesData();

      guestAuthSpec = VmGuestUtilities.decrypt(guestAuthSpec, vmRef);
      AliasManager.GuestMappedAliases[] mappedAliasesArray =
            aliasMgr.listMappedAliases(vmRef, guestAuthSpec.guestAuth);

      result.mappedAliases = mappedAliasesArray;
      // The credentials are encrypted again against the same vmRef so that they can be decrypted
      // later by VmGuestAliasMutationProvider.
      result.guestAuthSpec = VmGuestUtilities.encrypt(guestAuthSpec, vmRef);

      return result;
   }
}
