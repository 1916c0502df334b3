/*
 * Abstract base for utilization models. Subclasses supply raw limit, reservation, entitlement,
 * size, consumption, demand and shares values through the abstract getters. The shared methods
 * turn those values into percentages against one common scale from getMaxValueNum.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vsphere.client.clusterui.util.Util;

public abstract class BaseUtilizationData extends IdentifiableQueryBinding {
   protected abstract Long getLimitValue();
   protected abstract Long getReservationValue();
   protected abstract Integer getStaticEntitlementValue();
   protected abstract Long getResourceSizeValue();
   protected abstract Long getConsummationValue();
   protected abstract Long getOverallDemand();
   protected abstract SharesInfo getSharesInfoValue();

   /**
    * A null limit gives 0. A non-negative limit is scaled against getMaxValueNum. A negative limit
    * such as -1 is not scaled and comes back unchanged as -1.0.
    */
   public double getLimitPercentage() {
      double resultValue = 0.0d;
      Long limitValue = getLimitValue();

      if(limitValue != null) {
         resultValue = (limitValue >= 0) ?
               Util.getPercentageValue(limitValue.longValue(), getMaxValueNum().longValue()) :
               limitValue.doubleValue(); 
      }   

      return resultValue;
   }

   public double getReservationPercentage() {
      return Util.getPercentageValue(getReservationValue(), getMaxValueNum());
   }

   public double getWorstCaseAllocationPercentage() {
      return Util.getPercentageValue(getStaticEntitlementValue().intValue(), getMaxValueNum());
   }

   /**
    * Each null input counts as 0. With size 8000, limit null, consumption 1200, demand 900 and
    * reservation 500, the values 8000, 0, 1200, 900 and 500 go to Util.max, and the result is the
    * scale that the percentages here divide by.
    */
   protected Long getMaxValueNum() {
      long resourceSizeValue = getResourceSizeValue() != null ? getResourceSizeValue() : 0;
      long limitValue = getLimitValue() != null ? getLimitValue() : 0;
      long consummationValue = getConsummationValue() != null ? getConsummationValue() : 0;
      long overallCpuDemandValue = getOverallDemand() != null ? getOverallDemand() : 0;
      long reservationValue = getReservationValue() != null ? getReservationValue() : 0;

      return Util.max(
            resourceSizeValue,
            limitValue,
            consummationValue,
            overallCpuDemandValue,
            reservationValue);
   }
}
