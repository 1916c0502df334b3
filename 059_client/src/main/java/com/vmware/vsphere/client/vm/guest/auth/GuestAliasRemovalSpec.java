/*
 * Carries one remove-alias request: the target VM, guest credentials, guest user, one Base64
 * certificate and the subject to unmap.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GuestAliasRemovalSpec {
   public ManagedObjectReference vm;
   public GuestAuthSpec auth;
   public AliasManager.GuestAuthSubject subject;
   public String username;
   public String base64Cert;
}
