/*
 * Guest credentials plus a flag telling whether their password is currently encrypted.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.vim.vm.guest.GuestAuthentication;

public class GuestAuthSpec {
   public GuestAuthentication guestAuth;
   public boolean isEncrypted;
}
