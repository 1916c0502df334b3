// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

public class CheckOutsTypes {
   public static class CheckInSpec {
   }
   public static class CheckOutSpec {
   }
   public static class PlacementSpec {
   }
}
