// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class PasswordPolicy extends DataObject {
   public String description;
   public int prohibitedPreviousPasswordsCount;
   public int passwordLifetimeDays;
   public PasswordFormat passwordFormat;
   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public int getProhibitedPreviousPasswordsCount() {
      return prohibitedPreviousPasswordsCount;
   }
   public void setProhibitedPreviousPasswordsCount(int prohibitedPreviousPasswordsCount) {
      this.prohibitedPreviousPasswordsCount = prohibitedPreviousPasswordsCount;
   }
   public int getPasswordLifetimeDays() {
      return passwordLifetimeDays;
   }
   public void setPasswordLifetimeDays(int passwordLifetimeDays) {
      this.passwordLifetimeDays = passwordLifetimeDays;
   }
   public PasswordFormat getPasswordFormat() {
      return passwordFormat;
   }
   public void setPasswordFormat(PasswordFormat passwordFormat) {
      this.passwordFormat = passwordFormat;
   }
}
