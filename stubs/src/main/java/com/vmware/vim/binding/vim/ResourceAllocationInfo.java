// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class ResourceAllocationInfo extends DataObject {
   public Long reservation;
   public Boolean expandableReservation;
   public Long limit;
   public SharesInfo shares;
   public Long overheadLimit;
   public Boolean isExpandableReservation() {
      return expandableReservation;
   }
   public void setExpandableReservation(Boolean expandableReservation) {
      this.expandableReservation = expandableReservation;
   }
   public Long getReservation() {
      return reservation;
   }
   public void setReservation(Long reservation) {
      this.reservation = reservation;
   }
   public Long getLimit() {
      return limit;
   }
   public void setLimit(Long limit) {
      this.limit = limit;
   }
   public SharesInfo getShares() {
      return shares;
   }
}
