// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vmodl.DynamicData;
import java.util.Calendar;

public class AnswerFile extends DynamicData {
   public DeferredPolicyOptionParameter[] userInput;
   public Calendar createdTime;
   public Calendar modifiedTime;

   public DeferredPolicyOptionParameter[] getUserInput() {
      return userInput;
   }

   public void setUserInput(DeferredPolicyOptionParameter[] userInput) {
      this.userInput = userInput;
   }

   public Calendar getCreatedTime() {
      return createdTime;
   }

   public void setCreatedTime(Calendar createdTime) {
      this.createdTime = createdTime;
   }

   public Calendar getModifiedTime() {
      return modifiedTime;
   }

   public void setModifiedTime(Calendar modifiedTime) {
      this.modifiedTime = modifiedTime;
   }
}
