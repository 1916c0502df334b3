/*
 * Carries the inputs that VmGuestAliasMutationProvider forwards to AliasManager.removeAlias,
 * including guest credentials that are still in their encrypted wrapper.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec for guest alias removal using AliasManager.
 */
@data
public class GuestAliasRemovalSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vm;
   public GuestAuthSpec auth;
   public String username;
   public String base64Cert;
   /**
    * This is passed as the last argument of removeAlias, where the addition spec passes an alias
    * info object instead.
    */
   public AliasManager.GuestAuthSubject subject;

}
