// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;

public class CryptoSpec extends DataObject {
}
