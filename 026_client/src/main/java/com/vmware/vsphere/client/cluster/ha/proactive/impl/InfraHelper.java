package com.vmware.vsphere.client.cluster.ha.proactive.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HealthUpdateManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.lang3.Validate;

/**
 * The manager-server objects that proactive HA works with for one cluster: the cluster, its hosts
 * and the server's health update manager. {@link #initialize()} must be called before the others.
 */
public class InfraHelper {
   private static final String CLUSTER_TYPE = "ClusterComputeResource";
   private static final String HOST_TYPE = "HostSystem";

   private final ManagedObjectReference _clusterRef;
   private VcService _service;
   private HealthUpdateManager _healthManager;

   public InfraHelper(ManagedObjectReference clusterRef) {
      Validate.notNull(clusterRef);
      _clusterRef = clusterRef;
   }

   /**
    * Finds the server of the cluster and its health update manager.
    *
    * @throws IllegalStateException when the session has no connection to the cluster's server
    */
   public InfraHelper initialize() {
      _service = VimSessionUtil.getService(_clusterRef.getServerGuid());
      if (_service == null) {
         throw new IllegalStateException("No server found for cluster " + _clusterRef);
      }
      ServiceInstanceContent content = _service.getServiceInstanceContent();
      if (content != null && content.healthUpdateManager != null) {
         _healthManager = _service.getManagedObject(content.healthUpdateManager);
      }
      return this;
   }

   /**
    * @return whether the server has a health update manager to work with
    */
   public boolean isReady() {
      return _healthManager != null;
   }

   public HealthUpdateManager getHealthManager() {
      return _healthManager;
   }

   public ManagedObjectReference getClusterRef() {
      return _clusterRef;
   }

   public String getClusterMoid() {
      return _clusterRef.getValue();
   }

   public ManagedObjectReference[] getHostsUnderCluster() {
      ClusterComputeResource cluster = _service.getManagedObject(_clusterRef);
      return cluster.getHost();
   }

   public String getHostName(ManagedObjectReference hostRef) {
      HostSystem host = _service.getManagedObject(hostRef);
      return host.getName();
   }

   /**
    * @return whether the reference is that of this helper's cluster
    */
   public boolean isCluster(ManagedObjectReference ref) {
      return ref != null && CLUSTER_TYPE.equals(ref.getType())
            && getClusterMoid().equals(ref.getValue());
   }

   /**
    * @return the reference of an entity of the cluster's server by its id: the cluster itself for
    *       the cluster's id, else a host
    */
   public ManagedObjectReference getMorefFromString(String moid) {
      String type = getClusterMoid().equals(moid) ? CLUSTER_TYPE : HOST_TYPE;
      return new ManagedObjectReference(type, moid, _clusterRef.getServerGuid());
   }
}
