/*
 * Query-bound summary of a cluster's resources that turns raw values into display text. It covers
 * the EVC and graphics EVC mode labels, a localized host count, and persistent memory capacity,
 * usage and usage percentage. Each getter reads only the fields the query filled and substitutes a
 * fallback when a value is missing.
 */
package com.vmware.vsphere.client.clusterui.model.summary;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.clusterui.util.Util;

import org.apache.commons.lang3.StringUtils;

@QueryBinding("ClusterComputeResource")
public class ClusterResourcesData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/currentEVCModeLabel")
   transient String currentEVCModeLabel;

   @Property("ClusterComputeResource/currentEVCGraphicsModeLabel")
   transient String currentEVCGraphicsModeLabel;

   @Property("ClusterComputeResource/host/length")
   transient int hostCount;

   @Property("ClusterComputeResource/totalPMemCapacity")
   transient Long totalPmem;

   @Property("ClusterComputeResource/freePMemCapacity")
   transient Long freePmem;

   public String getEvcStatusText() {
      // A null or empty label is shown as localized text for EVC being off; the graphics variant
      // falls back to an empty string instead.
      return StringUtils.isEmpty(currentEVCModeLabel) ? Util.getLocalizedString("evc.spoofingdisabled")
            : currentEVCModeLabel;
   }

   public String getGraphicsEvcStatusText() {
      return StringUtils.isEmpty(currentEVCGraphicsModeLabel) ? "" : currentEVCGraphicsModeLabel;
   }

   /**
    * Returns number of hosts as user displayable string.
    *
    * @return user displayable string
    */
   public String getNumHostsText() {

      return Util.getLocalizedString("resources.hostUnits",
            Integer.toString(hostCount));
   }

   public boolean getHasPmemStorage() {
      return totalPmem != null && totalPmem > 0;
   }

   public String getPmemUsagePercentage() {
      String percentage;
      if (totalPmem != null && freePmem != null && totalPmem != 0) {
         // The used share is rounded to a whole number. For example, total 200 and free 50 give
         // 150*100/200, shown as "75". A missing value or a zero total gives "0".
         percentage = String.format("%.0f", (totalPmem - freePmem) * 100.0F / totalPmem);
      } else {
         percentage = String.format("%.0f", 0D);
      }
      return percentage;
   }

   public String getPmemUsageText() {
      String usage;
      if (totalPmem != null && freePmem != null) {
         // Raw sizes are formatted with unit 1048576, and missing values are formatted as zero.
         usage = formatDataSize(totalPmem - freePmem, 1048576L);
      } else {
         usage = formatDataSize(0, 1048576L);
      }
      return usage;
   }

   public String getPmemSizeText() {
      String size;
      if (totalPmem != null && freePmem != null) {
         // Only the total is shown, yet a missing free value also makes this show zero.
         size = formatDataSize(totalPmem, 1048576L);
      } else {
         size = formatDataSize(0, 1048576L);
      }
      return size;
   }

   /**
    * One shared helper formats every PMem size text, so all of them use the same precision, unit
    * and options.
    */
   private static String formatDataSize(Number dataSize, long dataSizeUnit) {
      return FormatUtil.getDataSizeFormatted(dataSize, 2, dataSizeUnit, -1L, true);
   }
}
