// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.Description;

/** Implementation of {@link Description}. */
public class DescriptionImpl extends Description {

   private static final long serialVersionUID = 1L;

   public DescriptionImpl() {
   }

   public DescriptionImpl(String label, String summary) {
      this.label = label;
      this.summary = summary;
   }
}
