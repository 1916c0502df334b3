package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.feature.FeatureStateService;

/**
 * Provides kill switch properties for host profile, clusters and hosts
 */
public class HostProfileKillSwitchPropertyProvider implements PropertyProviderBean {

   @SuppressWarnings("unused")
   public HostProfileKillSwitchPropertyProvider(FeatureStateService featureStateService) {

   }
   
   /**
    * Returns flag's indicating whether we should show specify additional customization property's
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getIsBulkAnswerFileEnabled(ManagedObjectReference mor) {
      // Always true whatever reference is passed, so this customization property is shown for
      // every profile, host and cluster.
      return true;
   }
   
   /**
    * Returns flag's indicating whether host profile apply operation should be treated as composite apply 
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getIsCompositeHostProfileEnabled(ManagedObjectReference mor) {
      // Always true for any reference, so apply is always treated as composite.
      return true;
   }
   
   /**
    * Returns flag's indicating whether multiple parallel operations are enabled
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getIsParallelOperationsEnabled(ManagedObjectReference mor) {
      // Always true for any reference, so parallel operations are never turned off.
      return true;
   }
}
