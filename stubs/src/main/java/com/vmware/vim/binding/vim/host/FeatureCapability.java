// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FeatureCapability extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String featureName;

   public String getKey() {
      return key;
   }

   public void setFeatureName(String featureName) {
      this.featureName = featureName;
   }
}
