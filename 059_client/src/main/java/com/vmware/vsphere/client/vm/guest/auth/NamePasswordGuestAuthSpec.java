/*
 * A name-and-password form of guest credentials. getGuestAuthSpec copies both fields into a
 * generic GuestAuthSpec so the shared decrypt and encrypt helpers can handle it.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;

public class NamePasswordGuestAuthSpec {
   public NamePasswordAuthentication guestAuth;
   public boolean isEncrypted;

   public GuestAuthSpec getGuestAuthSpec() {
      GuestAuthSpec gauthSpec = new GuestAuthSpec();
      gauthSpec.guestAuth = this.guestAuth;
      gauthSpec.isEncrypted = this.isEncrypted;
      return gauthSpec;
   }
}
