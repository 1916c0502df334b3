// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.storageDrs.ConfigSpec;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface StorageResourceManager extends ManagedObject {
   ManagedObjectReference ConfigureDatastoreIORM(ManagedObjectReference datastore, IORMConfigSpec spec);
   IORMDeviceModel GetStorageIORMDeviceModel(ManagedObjectReference datastore);
   ManagedObjectReference applyRecommendation(String[] key);
   ManagedObjectReference applyRecommendationToPod(ManagedObjectReference pod, String key);
   void cancelRecommendation(String[] key);
   void refreshRecommendation(ManagedObjectReference pod);
   ManagedObjectReference configureStorageDrsForPod(ManagedObjectReference pod, ConfigSpec spec, boolean modify);
   StoragePlacementResult recommendDatastores(StoragePlacementSpec storageSpec);
   public enum CongestionThresholdMode {
      automatic, manual;
   }
   public static class IORMConfigInfo extends DataObject {
      public boolean enabled;
      public String congestionThresholdMode;
      public int congestionThreshold;
      public Integer percentOfPeakThroughput;
      public Boolean statsCollectionEnabled;
      public Boolean statsAggregationDisabled;
   }
   public static class IORMConfigSpec extends DataObject {
      public Boolean enabled;
      public String congestionThresholdMode;
      public Integer percentOfPeakThroughput;
      public Integer congestionThreshold;
   }
   public static class IORMDeviceModel extends DataObject {
      public double lqIntercept;
   }
   public static class PodStorageDrsEntry extends DataObject {
      public com.vmware.vim.binding.vim.storageDrs.ConfigInfo storageDrsConfig;
      public com.vmware.vim.binding.vim.cluster.Recommendation[] recommendation;
      public com.vmware.vim.binding.vim.cluster.DrsFaults[] drsFault;
      public com.vmware.vim.binding.vim.cluster.ActionHistory[] actionHistory;
   }
}
