// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.nfc;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface NfcManager extends ManagedObject {
}
