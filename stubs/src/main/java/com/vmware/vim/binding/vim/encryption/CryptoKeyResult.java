// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;

public class CryptoKeyResult extends DataObject {
   public String reason;
   public CryptoKeyId keyId;
   public boolean success;
}
