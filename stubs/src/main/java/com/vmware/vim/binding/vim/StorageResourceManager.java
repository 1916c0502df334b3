// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class StorageResourceManager {
   public enum CongestionThresholdMode {
      automatic, manual;
   }
   public static class IORMConfigInfo {
   }
   public static class IORMConfigSpec {
   }
   public static class IORMDeviceModel {
   }
   public static class PodStorageDrsEntry {
   }
}
