// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class ExecuteResult extends DynamicData {
   public String status;
   public DynamicData configSpec;
   public DeferredPolicyOptionParameter[] requireInput;
   public ExecuteError[] error;

   public String getStatus() {
      return status;
   }

   public ExecuteError[] getError() {
      return error;
   }

   public static class ExecuteError extends DynamicData {
      public ProfilePropertyPath path;
      public LocalizableMessage message;
   }

   /**
    * Lacks the error value that the vSphere execute result status also defines.
    */
   public enum Status {
      needInput, success;
   }
}
