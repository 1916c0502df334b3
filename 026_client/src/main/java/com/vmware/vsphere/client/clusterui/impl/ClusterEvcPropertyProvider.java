/*
 * Exposes a cluster's current EVC feature masks and feature capabilities as two computed cluster
 * properties. Each method resolves the cluster reference to its managed object, follows it to the
 * cluster's EVC manager, and returns the matching array from that manager's EVC state. The two
 * methods share no state and can be called in any order.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.cluster.EVCManager;
import com.vmware.vim.binding.vim.host.FeatureCapability;
import com.vmware.vim.binding.vim.host.FeatureMask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

public class ClusterEvcPropertyProvider {
   
   @PropertyProvider("ClusterComputeResource/actualEvcFeatureMask")
   public FeatureMask[] getActualEvcFeatureMask(
           ManagedObjectReference clusterMoRef) throws Exception {
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
              .getManagedObject(clusterMoRef);
     
      EVCManager evcManager = (EVCManager) ManagedObjectUtil.getManagedObject(cluster
              .evcManager());
      // The EVC state is read fresh from the manager on each call; nothing is cached between
      // calls.
      return evcManager.getEvcState().getFeatureMask();
   }

   @PropertyProvider("ClusterComputeResource/actualEvcFeatureCapability")
   public FeatureCapability[] getActualEvcFeatureCapability(
           ManagedObjectReference clusterMoRef) throws Exception {
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
              .getManagedObject(clusterMoRef);
      
      EVCManager evcManager = (EVCManager) ManagedObjectUtil.getManagedObject(cluster
              .evcManager());
      return evcManager.getEvcState().getFeatureCapability();
   }
}
