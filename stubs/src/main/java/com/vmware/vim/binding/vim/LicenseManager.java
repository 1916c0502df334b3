// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface LicenseManager extends ManagedObject {
   ManagedObjectReference getLicenseAssignmentManager();
   LicenseUsageInfo queryUsage(ManagedObjectReference host);
   public static class LicenseUsageInfo extends DataObject {
      public ReservationInfo[] reservationInfo;
   }
   public static class ReservationInfo extends DataObject {
      public int required;
      public String key;
      public State state;
      /**
       * This stub omits noLicense, which the vSphere API defines for this state.
       */
      public enum State {
         licensed, notUsed, unlicensedUse;
      }
   }
}
