// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.MethodName;

/** Implementation of {@link MethodName}. */
public class MethodNameImpl extends MethodName {

   private static final long serialVersionUID = 1L;

   public MethodNameImpl() {
   }

   public MethodNameImpl(String name) {
      super(name);
   }
}
