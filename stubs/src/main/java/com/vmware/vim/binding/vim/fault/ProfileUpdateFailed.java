// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ProfileUpdateFailed")
public class ProfileUpdateFailed extends MethodFault {
   public UpdateFailure[] failure;
   public UpdateFailure[] getFailure() {
      return failure;
   }
   public void setFailure(UpdateFailure[] failure) {
      this.failure = failure;
   }
   public static class UpdateFailure extends DataObject {
      public ProfilePropertyPath profilePath;
      public LocalizableMessage errMsg;
      public LocalizableMessage getErrMsg() {
         return errMsg;
      }
      public void setErrMsg(LocalizableMessage errMsg) {
         this.errMsg = errMsg;
      }
   }
}
