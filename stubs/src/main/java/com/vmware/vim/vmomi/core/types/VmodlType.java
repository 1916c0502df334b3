// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;

/** A binding type: its class and its wire name. */
public class VmodlType {

   private final Class<?> typeClass;
   private final String wsdlName;

   VmodlType(Class<?> typeClass, String wsdlName) {
      this.typeClass = typeClass;
      this.wsdlName = wsdlName;
   }

   public Class<?> getTypeClass() {
      return typeClass;
   }

   public String getWsdlName() {
      return wsdlName;
   }

   public TypeName getTypeName() {
      return new TypeNameImpl(wsdlName);
   }

   @Override
   public String toString() {
      return wsdlName;
   }
}
