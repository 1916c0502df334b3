/*
 * Fetches the datastores and VMs of a cluster, host, resource pool or vApp through bound query
 * types and turns them into virtual disk list items. Each of the four providers follows the same
 * steps. It rejects a null reference, fetches one data object for it, then passes that object's
 * datastoreArray and vms to ResourceReservationUtil. The vApp provider reuses the resource pool
 * binding type.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.ClusterStorageVmData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.HostStorageVmData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.ResourcePoolStorageVmData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.VirtualDiskListItemData;
import com.vmware.vsphere.client.clusterui.util.ResourceReservationUtil;

/**
 * Property provider for the virtual disk lists of clusters, hosts, resource pools
 * and vApps.
 */
public final class ResourceReservationPropertyProvider {
   private final QueryBindingService _queryBindingService;

   /**
    * The binding service is obtained once from the factory and shared by all four providers.
    */
   public ResourceReservationPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Takes a single reference, not a collection. A null reference fails with
    * IllegalArgumentException before any query is made.
    */
   @PropertyProvider("ClusterComputeResource/clusterVirtualDisks")
   public VirtualDiskListItemData[] getClusterVirtualDisks(ManagedObjectReference object) {
      if (object == null) {  
         throw new IllegalArgumentException("getClusterVirtualDisks accepts only a single ClusterComputeResource parameter.");
      }

      ClusterStorageVmData clusterData = 
            _queryBindingService.prepare(ClusterStorageVmData.class).fetch(object);
      
      // The cluster's datastores and VMs go to the utility together, and it builds the disk rows
      // from them.
      return ResourceReservationUtil.getVirtualDiskListItemDatas(
            clusterData.datastoreArray, 
            clusterData.vms);
   }

   /**
    * Same steps as the cluster provider, using the host binding type.
    */
   @PropertyProvider("HostSystem/hostVirtualDisks")
   public VirtualDiskListItemData[] getHostVirtualDisks(ManagedObjectReference object) {
      if (object == null) {
         throw new IllegalArgumentException("getHostVirtualDisks accepts only a single HostSystem parameter.");
      }

      HostStorageVmData hostData = 
            _queryBindingService.prepare(HostStorageVmData.class).fetch(object);
      
      return ResourceReservationUtil.getVirtualDiskListItemDatas(
            hostData.datastoreArray, 
            hostData.vms);
   }
   
   /**
    * Same steps, using the resource pool binding type.
    */
   @PropertyProvider("ResourcePool/rpVirtualDisks")
   public VirtualDiskListItemData[] getRpVirtualDisks(ManagedObjectReference object) {
      if (object == null) {
         throw new IllegalArgumentException("getRpVirtualDisks accepts only a single ResourcePool parameter.");
      }

      ResourcePoolStorageVmData rpData = 
            _queryBindingService.prepare(ResourcePoolStorageVmData.class).fetch(object);
      
      return ResourceReservationUtil.getVirtualDiskListItemDatas(
            rpData.datastoreArray, 
            rpData.vms);
   }
   
   /**
    * Also uses the resource pool binding type. A vApp's datastores and VMs are therefore read
    * through the same fields as a resource pool's.
    */
   @PropertyProvider("VirtualApp/vAppVirtualDisks")
   public VirtualDiskListItemData[] getVAppVirtualDisks(ManagedObjectReference object) {
      if (object == null) {
         throw new IllegalArgumentException("getVAppVirtualDisks accepts only a single VirtualApp parameter.");
      }

      ResourcePoolStorageVmData vAppData = 
            _queryBindingService.prepare(ResourcePoolStorageVmData.class).fetch(object);
      
      return ResourceReservationUtil.getVirtualDiskListItemDatas(
            vAppData.datastoreArray, 
            vAppData.vms);
   }
}
