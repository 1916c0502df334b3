// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.DataObject;

public class XSFacet extends DataObject {
   public XSFacetType type;
   public Object value;

   public XSFacet() {
   }

   public XSFacet(XSFacetType type, Object value) {
      this.type = type;
      this.value = value;
   }

   public XSFacetType getType() {
      return type;
   }

   public Object getValue() {
      return value;
   }
}
