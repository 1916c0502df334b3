// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Specification extends DynamicData {
   public IdentitySettings identity;
   public byte[] encryptionKey;
   public AdapterMapping[] nicSettingMap;

   public IdentitySettings getIdentity() {
      return identity;
   }

   public byte[] getEncryptionKey() {
      return encryptionKey;
   }

   public void setEncryptionKey(byte[] encryptionKey) {
      this.encryptionKey = encryptionKey;
   }
}
