// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.response;

import com.vmware.vim.binding.vmodl.DataObject;

public class UpdateResponse extends DataObject {
   public boolean success;
   public ResponseError[] errors;
   public boolean isSuccess() {
      return success;
   }
   public ResponseError[] getErrors() {
      return errors;
   }
}
