// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * Base class of the data objects that may carry dynamic properties.
 */
public class DynamicData extends DataObject {

   private static final long serialVersionUID = 1L;
}
