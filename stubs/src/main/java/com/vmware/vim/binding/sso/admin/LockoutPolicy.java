// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.DataObject;

public class LockoutPolicy extends DataObject {
   public String description;
   public long failedAttemptIntervalSec;
   public int maxFailedAttempts;
   public long autoUnlockIntervalSec;
   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public long getFailedAttemptIntervalSec() {
      return failedAttemptIntervalSec;
   }
   public void setFailedAttemptIntervalSec(long failedAttemptIntervalSec) {
      this.failedAttemptIntervalSec = failedAttemptIntervalSec;
   }
   public int getMaxFailedAttempts() {
      return maxFailedAttempts;
   }
   public void setMaxFailedAttempts(int maxFailedAttempts) {
      this.maxFailedAttempts = maxFailedAttempts;
   }
   public long getAutoUnlockIntervalSec() {
      return autoUnlockIntervalSec;
   }
   public void setAutoUnlockIntervalSec(long autoUnlockIntervalSec) {
      this.autoUnlockIntervalSec = autoUnlockIntervalSec;
   }
}
