// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.Binary;

/** Implementation of {@link Binary}. */
public class BinaryImpl extends Binary {

   private static final long serialVersionUID = 1L;

   public BinaryImpl() {
   }

   public BinaryImpl(byte[] data) {
      super(data);
   }
}
