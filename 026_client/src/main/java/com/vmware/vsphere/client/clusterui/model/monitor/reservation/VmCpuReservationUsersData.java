/*
 * Binds one VM's CPU allocation (reservation, limit, expandable flag and shares) plus its virtual
 * CPU count from VirtualMachine properties. A shares percentage that is not queried is set by
 * callers and exposed raw or as locale-formatted text.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.text.NumberFormat;

@QueryBinding("VirtualMachine")
public class VmCpuReservationUsersData extends VmBaseReservationUsersData {
   @Property("VirtualMachine/config/cpuAllocation/reservation")
   public long reservation;

   @Property("VirtualMachine/config/cpuAllocation/limit")
   public long limit;

   @Property("VirtualMachine/config/cpuAllocation/expandableReservation")
   public boolean expandableReservation;

   @Property("VirtualMachine/config/cpuAllocation/shares")
   public SharesInfo sharesInfo;

   /**
    * Number of virtual CPUs read from the VM's hardware configuration.
    */
   @Property("VirtualMachine/config/hardware/numCPU")
   public int numOfCpu;

   private double sharesInfoValuePercent;

   public void setSharesInfoValuePercent(double sharesInfoValuePercent) {
      this.sharesInfoValuePercent = sharesInfoValuePercent;
   }

   public double getSharesInfoValuePercent() {
      return sharesInfoValuePercent;
   }

   public String getSharesInfoValuePercentFormatted() {
      NumberFormat numberFormat =
            NumberFormat.getInstance(ResourceUtil.getLocale());
      return numberFormat.format(sharesInfoValuePercent);
   }
}
