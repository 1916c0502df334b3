/*
 * Carries the inputs that VmGuestAliasMutationProvider forwards to AliasManager.addAlias,
 * including guest credentials that are still in their encrypted wrapper.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Spec for guest alias addition using AliasManager.
 */
@data
public class GuestAliasAdditionSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vm;
   public GuestAuthSpec auth;
   /**
    * Together with base64Cert and aliasInfo, this is passed unchanged as the user, certificate and
    * alias arguments of addAlias.
    */
   public String username;
   public String base64Cert;
   public AliasManager.GuestAuthAliasInfo aliasInfo;
}
