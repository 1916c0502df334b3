// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.response;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class ResponseError extends DataObject {
   public String name;
   public LocalizableMessage error;
   public String getName() {
      return name;
   }
   public LocalizableMessage getError() {
      return error;
   }
}
