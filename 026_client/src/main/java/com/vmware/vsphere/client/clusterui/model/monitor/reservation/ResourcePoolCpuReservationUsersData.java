/*
 * Binds one resource pool's CPU allocation settings (reservation, limit, expandable flag and
 * shares) from AnyResourcePool query properties. It also carries a shares percentage that is not
 * queried. Callers store that value through the setter and read it back either raw or as
 * locale-formatted text.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.NumberFormat;

@QueryBinding("AnyResourcePool")
public class ResourcePoolCpuReservationUsersData extends
        ResourcePoolBaseReservationUsersData {
   @Property("AnyResourcePool/config/cpuAllocation/reservation")
   public long reservation;

   @Property("AnyResourcePool/config/cpuAllocation/limit")
   public long limit;

   @Property("AnyResourcePool/config/cpuAllocation/expandableReservation")
   public boolean expandableReservation;

   @Property("AnyResourcePool/config/cpuAllocation/shares")
   public SharesInfo sharesInfo;

   private double sharesInfoValuePercent;

   public void setSharesInfoValuePercent(double sharesInfoValuePercent) {
      this.sharesInfoValuePercent = sharesInfoValuePercent;
   }

   public double getSharesInfoValuePercent() {
      return sharesInfoValuePercent;
   }

   public String getSharesInfoValuePercentFormatted() {
      // A new NumberFormat is built on every call for ResourceUtil's locale, with default grouping
      // and up to three fraction digits. For example, 12.5 prints as 12,5 under a German locale.
      NumberFormat numberFormat =
            NumberFormat.getInstance(ResourceUtil.getLocale());
      return numberFormat.format(sharesInfoValuePercent);
   }
}
