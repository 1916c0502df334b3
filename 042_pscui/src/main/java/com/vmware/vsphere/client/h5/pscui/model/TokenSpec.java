/*
 * Holds token limits as primitives, so any property missing from the JSON reads as 0 and cannot be
 * told apart from an explicit 0.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of token settings (times in milliseconds)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenSpec {
   /**
    * The millisecond values are longs because an int tops out at 2,147,483,647 ms, about 24.8
    * days, and any longer tolerance or lifetime would overflow.
    */
   private long clockToleranceMillis;
   /**
    * The two counts are plain ints with no range check here, so a negative count is kept as sent.
    */
   private int delegationCount;
   private int renewCount;
   private long maxBearerTokenLifeTimeMillis;
   private long maxHOKTokenLifeTimeMillis;

   public long getClockToleranceMillis() {
      return clockToleranceMillis;
   }

   public void setClockToleranceMillis(long clockToleranceMillis) {
      this.clockToleranceMillis = clockToleranceMillis;
   }

   public int getDelegationCount() {
      return delegationCount;
   }

   public void setDelegationCount(int delegationCount) {
      this.delegationCount = delegationCount;
   }

   public int getRenewCount() {
      return renewCount;
   }

   public void setRenewCount(int renewCount) {
      this.renewCount = renewCount;
   }

   public long getMaxBearerTokenLifeTimeMillis() {
      return maxBearerTokenLifeTimeMillis;
   }

   public void setMaxBearerTokenLifeTimeMillis(long maxBearerTokenLifeTimeMillis) {
      this.maxBearerTokenLifeTimeMillis = maxBearerTokenLifeTimeMillis;
   }

   public long getMaxHOKTokenLifeTimeMillis() {
      return maxHOKTokenLifeTimeMillis;
   }

   public void setMaxHOKTokenLifeTimeMillis(long maxHOKTokenLifeTimeMillis) {
      this.maxHOKTokenLifeTimeMillis = maxHOKTokenLifeTimeMillis;
   }
}
