// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template;

public class LibraryItemsTypes {
   public static class CreatePlacementSpec {
   }
   public static class CreateSpec {
   }
   public static class CreateSpecDiskStorage {
   }
   public static class CreateSpecVmHomeStorage {
   }
   public static class DeployPlacementSpec {
   }
   public static class DeploySpec {
   }
   public static class DeploySpecDiskStorage {
   }
   public static class DeploySpecVmHomeStorage {
   }
   public static class GuestCustomizationSpec {
   }
   public static class HardwareCustomizationSpec {
   }
}
