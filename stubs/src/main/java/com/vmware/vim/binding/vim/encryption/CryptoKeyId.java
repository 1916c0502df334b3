// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;

public class CryptoKeyId extends DataObject {
   public String keyId;
   public KeyProviderId providerId;
   public CryptoKeyId() {
   }
   public CryptoKeyId(String keyId, KeyProviderId providerId) {
      this.keyId = keyId;
      this.providerId = providerId;
   }
   public KeyProviderId getProviderId() {
      return providerId;
   }
}
