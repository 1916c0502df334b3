// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.host.FeatureCapability;
import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Declares the manager calls with no implementation here, plus two result data holders with public
 * fields.
 */
public interface EVCManager extends ManagedObject {
   ManagedObjectReference configureEvc(String evcModeKey, String evcGraphicsModeKey);
   ManagedObjectReference checkConfigureEvc(String evcModeKey, String evcGraphicsModeKey);
   ManagedObjectReference disableEvc();
   ManagedObjectReference checkAddHostEvc(ConnectSpec cnxSpec);
   EvcState getEvcState();

   public static class EvcState extends DynamicData {
      public FeatureMask[] featureMask;
      public FeatureCapability[] featureCapability;

      public FeatureMask[] getFeatureMask() {
         return featureMask;
      }

      public FeatureCapability[] getFeatureCapability() {
         return featureCapability;
      }
   }

   public static class CheckResult extends DynamicData {
      public MethodFault error;
   }
}
