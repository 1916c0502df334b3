/*
 * Adds CPU display strings and percentages to BaseUtilizationData. It formats raw values with
 * Util.getCpuFrequencyFormatted and measures consumption and demand against getMaxValueNum.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.utilization;

import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.clusterui.util.UtilizationUtil;

public abstract class CpuBaseUtilizationData extends BaseUtilizationData {
   public String getReservation() {
      return Util.getCpuFrequencyFormatted(getReservationValue());
   }

   public String getConsummation() {
      return Util.getCpuFrequencyFormatted(getConsummationValue());
   }

   public String getOverallCpuDemand() {
      return Util.getCpuFrequencyFormatted(getOverallDemand());
   }

   /**
    * Returns an empty string when the CPU count is null; otherwise both the shares and the count
    * go to UtilizationUtil.getCpuShares.
    */
   public String getSharesInfo() {
      if (getNumCPU() == null) {
         return "";
      }
      
      return UtilizationUtil.getCpuShares(getSharesInfoValue(), getNumCPU());
   }

   public String getMaxValue() {
      return Util.getCpuFrequencyFormatted(getMaxValueNum());
   }

   public String getStaticEntitlement() {
      return Util.getCpuFrequencyFormatted(Util.getLongValue(getStaticEntitlementValue()));
   }

   public double getCpuConsumedPercentage() {
      return Util.getPercentageValue(getConsummationValue(), getMaxValueNum());
   }

   /**
    * The getOverallDemand value is reported here as the active share of the scale.
    */
   public double getCpuActivePercentage() {
      return Util.getPercentageValue(getOverallDemand(), getMaxValueNum());
   }

   /**
    * A limit of -1 shows the localized unlimited text instead of a frequency. The comparison
    * unboxes the Long, so the limit must be non-null here.
    */
   public String getLimit() {
      return getLimitValue() == -1 ?
            Util.getLocalizedString("unlimited.reservation") :
            Util.getCpuFrequencyFormatted(getLimitValue());
   }

   protected abstract Integer getNumCPU();
}
