// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

public class CryptoSpecShallowRecrypt extends CryptoSpec {
   public CryptoKeyId newKeyId;
   public CryptoSpecShallowRecrypt() {
   }
   public CryptoSpecShallowRecrypt(CryptoKeyId newKeyId) {
      this.newKeyId = newKeyId;
   }
}
