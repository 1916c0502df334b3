// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface LicenseAssignmentManager extends ManagedObject {
   FeatureLicenseAvailability[] isFeatureAvailable(EntityFeaturePair[] entityFeaturePair);
   public static class EntityFeaturePair extends DataObject {
      public String entityId;
      public String feature;
      public EntityFeaturePair() {
      }
      public EntityFeaturePair(String entityId, String feature) {
         this.entityId = entityId;
         this.feature = feature;
      }
   }
   public static class FeatureLicenseAvailability extends DataObject {
      public EntityFeaturePair entityFeature;
      public Boolean licensed;
   }
}
