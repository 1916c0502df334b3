// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * Base class of every data object of the bindings.
 */
public class DataObject implements Serializable {

   private static final long serialVersionUID = 1L;

   /** Properties of the object that its class does not declare. */
   public DynamicProperty[] dynamicProperty;

   public void setDynamicProperty(DynamicProperty[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }
}
