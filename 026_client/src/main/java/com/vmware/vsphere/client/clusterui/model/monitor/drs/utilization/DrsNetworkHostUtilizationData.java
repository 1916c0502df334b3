/*
 * Host-level network utilization row. It reads the average received and transmitted rates and the
 * physical NICs, with no nested VM query. Each rate is turned into a percentage of the summed NIC
 * link capacity, returned as a number or as a locale-formatted string, or formatted as a byte
 * rate.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.NumberFormat;

/**
 * Wrapper class for Drs cluster host network utilization data
 */
@QueryBinding("HostSystem")
public class DrsNetworkHostUtilizationData extends HostUtilizationData {
   @Property("HostSystem/averageNetReceived")
   transient long averageRx;

   @Property("HostSystem/averageNetTransmitted")
   transient long averageTx;

   @Property("HostSystem/config/network/pnic")
   transient PhysicalNic[] physicalNics;

   /**
    * Returns 0.0 when the rate is zero or when no NIC reports a link speed.
    */
   public double getAverageRxPercent() {
      return DrsClusterUtilizationUtil.getNetworkUtilizationPercentValue(averageRx, physicalNics);
   }

   public double getAverageTxPercent() {
      return DrsClusterUtilizationUtil.getNetworkUtilizationPercentValue(averageTx, physicalNics);
   }

   /**
    * Recomputes the percentage and formats it for the locale from ResourceUtil, so the decimal
    * separator follows that locale; for example, 12.5 may appear as 12,5.
    */
   public String getAverageRxPercentLocalized() {
      return NumberFormat.getInstance(ResourceUtil.getLocale())
            .format(DrsClusterUtilizationUtil.getNetworkUtilizationPercentValue(averageRx, physicalNics));
   }

   public String getAverageTxPercentLocalized() {
      return NumberFormat.getInstance(ResourceUtil.getLocale())
            .format(DrsClusterUtilizationUtil.getNetworkUtilizationPercentValue(averageTx, physicalNics));
   }

   /**
    * Returns formatted text, not the raw long field of the same name.
    */
   public String getAverageRx() {
      return FormatUtil.getByteRateFormatted(averageRx, 2, 1000L, -2, true);
   }

   public String getAverageTx() {
      return FormatUtil.getByteRateFormatted(averageTx, 2, 1000L, -2, true);
   }
}
