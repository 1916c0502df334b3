/*
 * Carries one add-alias request: the target VM, guest credentials, guest user, alias info and one
 * or more Base64 certificates to map.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GuestAliasAdditionSpec {
   public ManagedObjectReference vm;
   public GuestAuthSpec auth;
   public String username;
   public AliasManager.GuestAuthAliasInfo aliasInfo;
   public String[] base64Cert;
}
