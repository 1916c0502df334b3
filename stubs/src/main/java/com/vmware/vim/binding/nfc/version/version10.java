// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.nfc.version;

import com.vmware.vim.binding.vmodl.DataObject;

public class version10 extends DataObject {
}
