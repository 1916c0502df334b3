/*
 * Binds one VM's memory allocation settings (reservation, limit, expandable flag and shares) from
 * VirtualMachine properties. It also holds a shares percentage that is not queried. Callers supply
 * that value and read it back raw or formatted for the current locale.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.NumberFormat;

@QueryBinding("VirtualMachine")
public class VmMemoryReservationUsersData extends VmBaseReservationUsersData {
   @Property("VirtualMachine/config/memoryAllocation/reservation")
   public long reservation;

   @Property("VirtualMachine/config/memoryAllocation/limit")
   public long limit;

   @Property("VirtualMachine/config/memoryAllocation/expandableReservation")
   public boolean expandableReservation;

   @Property("VirtualMachine/config/memoryAllocation/shares")
   public SharesInfo sharesInfo;

   /**
    * Set only through the setter; it defaults to 0.0 when never assigned.
    */
   private double sharesInfoValuePercent;

   public void setSharesInfoValuePercent(double sharesInfoValuePercent) {
      this.sharesInfoValuePercent = sharesInfoValuePercent;
   }

   public double getSharesInfoValuePercent() {
      return sharesInfoValuePercent;
   }

   public String getSharesInfoValuePercentFormatted() {
      // A new locale-aware NumberFormat is created per call, allowing at most three fraction
      // digits by default.
      NumberFormat numberFormat =
            NumberFormat.getInstance(ResourceUtil.getLocale());
      return numberFormat.format(sharesInfoValuePercent);
   }
}
