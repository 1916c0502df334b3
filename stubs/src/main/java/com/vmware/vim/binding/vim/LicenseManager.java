// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class LicenseManager {
   public static class LicenseUsageInfo {
   }
   public static class ReservationInfo {
      public enum State {
         licensed, notUsed, unlicensedUse;
      }
   }
}
