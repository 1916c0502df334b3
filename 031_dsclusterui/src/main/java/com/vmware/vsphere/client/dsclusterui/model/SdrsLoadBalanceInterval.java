/*
 * Immutable pair of a load-balance interval amount and a unit localization key. The key is
 * pluralized once at construction, and toString renders it for display.
 */
package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.vsphere.client.dsclusterui.util.LocalizationUtil;

/**
 * Represents the cluster SDRS load balance interval(frequency).
 * It holds appropriate value and unit.
 */
public class SdrsLoadBalanceInterval {

   private long value;

   private String unitKey;

   public String getUnitKey() {
      return unitKey;
   }

   public long getValue() {
      return value;
   }

   /**
    * Equal only for the same class with equal value and equal unitKey, where two null keys match.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SdrsLoadBalanceInterval that = (SdrsLoadBalanceInterval) o;

      if (value != that.value) return false;

      return unitKey != null ? unitKey.equals(that.unitKey) : that.unitKey == null;

   }

   /**
    * Combines the same two fields as equals, so equal objects hash alike.
    */
   @Override
   public int hashCode() {
      int result = (int) (value ^ (value >>> 32));
      result = 31 * result + (unitKey != null ? unitKey.hashCode() : 0);
      return result;
   }

   public SdrsLoadBalanceInterval(long value, String ccInterval){
      this.value = value;
      // An "S" is appended to the key unless value is 1 or the key is TIME_UNKNOWN. For example,
      // value 3 with key k gives k + "S", while value 1 keeps k.
      this.unitKey = (value == 1 || "TIME_UNKNOWN".equals(ccInterval)) ? ccInterval : (ccInterval + "S");
   }

   @Override
   public String toString() {
      // Produces the value, a space, and the localized text of unitKey.
      return String.format("%s %s", value, LocalizationUtil.getLocalizedString(unitKey));
   }
}
