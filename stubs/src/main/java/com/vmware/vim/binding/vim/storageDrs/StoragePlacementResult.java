// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.storageDrs;

import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class StoragePlacementResult extends DynamicData {
   public Recommendation[] recommendations;
   public DrsFaults drsFault;
   public ManagedObjectReference task;

   public StoragePlacementResult() {
   }

   public StoragePlacementResult(Recommendation[] recommendations, DrsFaults drsFault, ManagedObjectReference task) {
      this.recommendations = recommendations;
      this.drsFault = drsFault;
      this.task = task;
   }

   public Recommendation[] getRecommendations() {
      return recommendations;
   }

   public DrsFaults getDrsFault() {
      return drsFault;
   }
}
