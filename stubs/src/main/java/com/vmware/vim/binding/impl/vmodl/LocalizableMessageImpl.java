// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

/** Implementation of {@link LocalizableMessage}. */
public class LocalizableMessageImpl extends LocalizableMessage {

   private static final long serialVersionUID = 1L;
}
