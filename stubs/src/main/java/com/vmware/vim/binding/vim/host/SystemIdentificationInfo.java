// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class SystemIdentificationInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String identifierValue;
   public ElementDescription identifierType;

   public String getIdentifierValue() {
      return identifierValue;
   }

   public enum Identifier {
      AssetTag;
   }
}
