/*
 * Holds the raw mapped aliases listed from a guest, with the re-encrypted credentials.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.vim.vm.guest.AliasManager;

public class GuestMappedAliasesData {
   public GuestAuthSpec guestAuthSpec;
   public AliasManager.GuestMappedAliases[] mappedAliases;
}
