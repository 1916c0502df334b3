// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vsm.version;

import com.vmware.vim.binding.vmodl.DataObject;

public class version1 extends DataObject {
}
