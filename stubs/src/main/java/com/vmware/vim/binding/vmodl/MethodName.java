// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/** The name of a method of a managed object type. */
public class MethodName extends DataObject {

   private static final long serialVersionUID = 1L;

   public String name;

   public MethodName() {
   }

   public MethodName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
