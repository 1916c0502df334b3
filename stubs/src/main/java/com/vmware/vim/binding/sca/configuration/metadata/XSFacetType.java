// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.DataObject;

public class XSFacetType extends DataObject {
   public String choice;

   public XSFacetType() {
   }

   public XSFacetType(String choice) {
      this.choice = choice;
   }

   public String getChoice() {
      return choice;
   }
   public static class XSFacetTypeChoice extends DataObject {
   }
}
