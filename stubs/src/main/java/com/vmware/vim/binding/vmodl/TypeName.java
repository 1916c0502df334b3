// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * The name of a binding type. {@link #getName()} gives the binding class name
 * (com.vmware.vim.binding.vim.Datacenter), the implementation's getWsdlName() the wire name (Datacenter).
 */
public class TypeName extends DataObject {

   private static final long serialVersionUID = 1L;

   public String name;

   public TypeName() {
   }

   public TypeName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
