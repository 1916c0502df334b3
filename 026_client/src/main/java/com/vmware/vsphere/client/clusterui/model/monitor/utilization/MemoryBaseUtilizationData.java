/*
 * Adds memory display strings and percentages to BaseUtilizationData. It formats values with
 * Util.getMbMemoryFormatted and measures consumption and overhead against getMaxValueNum.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.clusterui.util.UtilizationUtil;

public abstract class MemoryBaseUtilizationData extends BaseUtilizationData {

   public String getReservation() {
      return Util.getMbMemoryFormatted(getReservationValue());
   }

   public String getConsummation() {
      return Util.getMbMemoryFormatted(getConsummationValue());
   }

   /**
    * Labels the getOverallDemand value as overhead; the same value feeds
    * getOverheadConsumedMemoryPercentage.
    */
   public String getOverheadMemory() {
      return Util.getMbMemoryFormatted(getOverallDemand());
   }

   /**
    * A null memory count yields an empty string instead of a call to
    * UtilizationUtil.getMemoryShares.
    */
   public String getSharesInfo() {
      if (getNumMemoryValue() == null)
         return "";
      
      return UtilizationUtil.getMemoryShares(getSharesInfoValue(), getNumMemoryValue());
   }

   public String getMaxValue() {
      return Util.getMbMemoryFormatted(getMaxValueNum());
   }

   public String getStaticEntitlement() {
      return Util.getMbMemoryFormatted(Util.getLongValue(getStaticEntitlementValue()));
   }

   public double getConsumedMemoryPercentage() {
      return Util.getPercentageValue(getConsummationValue(), getMaxValueNum());
   }

   public double getOverheadConsumedMemoryPercentage() {
      return Util.getPercentageValue(getOverallDemand(), getMaxValueNum());
   }

   /**
    * A limit of -1 selects the localized unlimited text, and any other limit is formatted as
    * memory. The comparison unboxes the Long, so a null limit cannot be compared.
    */
   public String getLimit() {
      return getLimitValue() == -1 ?
            Util.getLocalizedString("unlimited.reservation") :
            Util.getMbMemoryFormatted(getLimitValue());
   }

   protected abstract Integer getNumMemoryValue();
}
