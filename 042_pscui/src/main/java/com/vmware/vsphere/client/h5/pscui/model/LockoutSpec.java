/*
 * Holds account lockout settings for the REST API: a description, the failed-attempt window, how
 * many failures are allowed and the auto-unlock interval. The two intervals are longs and the
 * attempt count is an int; all three default to 0 when the JSON omits them. Unknown properties are
 * ignored.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * REST api representation of lockout settings
 */
@JsonInclude(value= JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class LockoutSpec {
   /**
    * A null or empty description is left out of the JSON under NON_EMPTY inclusion.
    */
   private String description;
   private long failedAttemptIntervalSec;
   private int maxFailedAttempts;
   private long autoUnlockIntervalSec;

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
