// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Implementation base of the data objects; the project's own specs extend it.
 */
public class DataObjectImpl extends DataObject {

   private static final long serialVersionUID = 1L;
}
