// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface TagManager extends ManagedObject {
   public static class AttachTagsResult extends DynamicData {
      public Exception error;
      public Exception getError() {
         return error;
      }
   }
   public static class DetachTagsResult extends DynamicData {
      public Exception error;
      public Exception getError() {
         return error;
      }
   }
}
