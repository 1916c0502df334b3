// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/** A property of an object given by its name (path) and value. */
public class DynamicProperty extends DataObject {

   private static final long serialVersionUID = 1L;

   public String name;
   public Object val;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object val) {
      this.val = val;
   }
}
