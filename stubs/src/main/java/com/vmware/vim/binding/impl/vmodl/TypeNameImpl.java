// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Implementation of {@link TypeName}, made from a wire name ("Datacenter") or a binding class name.
 * The binding name is the class of that wire name under com.vmware.vim.binding.vim (managed object types).
 */
public class TypeNameImpl extends TypeName {

   private static final long serialVersionUID = 1L;

   private static final String BINDING_PACKAGE = "com.vmware.vim.binding.vim.";

   public TypeNameImpl() {
   }

   public TypeNameImpl(String name) {
      super(name.indexOf('.') < 0 ? BINDING_PACKAGE + name : name);
   }

   /** The wire name: the simple name of the binding type. */
   public String getWsdlName() {
      return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
   }

   @Override
   public String toString() {
      return getWsdlName();
   }

}
