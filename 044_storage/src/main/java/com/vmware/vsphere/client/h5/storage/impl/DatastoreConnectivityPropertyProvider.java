package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreConnectivityData;
import com.vmware.vsphere.client.h5.storage.data.datastore.HostConnectivityData;
import com.vmware.vsphere.client.h5.storage.data.datastore.NfsVvolDatastoreConnectivityItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmfsDatastoreConnectivityItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.VmknicBindingCapabilityData;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides per-host connectivity rows for a datastore's Configure tab, one row per host that has a
 * mount entry for it.
 */
public class DatastoreConnectivityPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public DatastoreConnectivityPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Used in the Configure tab of Datastore to determine the hosts mounted to this Datastore when it
    * is of type VMFS. Returns an array of data objects {@link VmfsDatastoreConnectivityItem}.
    * When the query response object {@link DatastoreConnectivityData} is not null and its HostMount and
    * HostData properties are not null, for each host that has a HostMount we create a
    * VmfsDatastoreConnectivityItem and add it to the response list. If no hosts are
    * found for the current {@code datastoreRef} or the dataservice response is incomplete
    * an empty array is returned.
    */
   @ModelMetadata(type = "Datastore", propertyNamespace = "connectivityWithHost",
                  property = "vmfsDatastoreConnectivity")
   public VmfsDatastoreConnectivityItem[] getVmfsDatastoreConnectivityWithHosts(ManagedObjectReference datastoreRef) {

      DatastoreConnectivityData dataserviceResponse =
         _queryBindingService.prepare(DatastoreConnectivityData.class).fetch(datastoreRef);

      if (dataserviceResponse == null || dataserviceResponse.hostMounts == null
          || dataserviceResponse.hostsData == null) {
         return new VmfsDatastoreConnectivityItem[0];
      }

      List<VmfsDatastoreConnectivityItem> result = new ArrayList<>();
      // Indexed by host reference, so each host's lookup is a map get rather than a scan of the
      // mount array.
      Map<ManagedObjectReference, Datastore.HostMount> hostMountIndex = buildHostMountIndex(dataserviceResponse.hostMounts);

      for (HostConnectivityData connectivityData : dataserviceResponse.hostsData) {
         // Hosts without a mount entry for this datastore produce no row.
         Datastore.HostMount hostMount = hostMountIndex.get(connectivityData.provider);
         if (hostMount != null) {
            VmfsDatastoreConnectivityItem currentItem = new VmfsDatastoreConnectivityItem();
            // The host name gets any connection or power state issue appended.
            String hostFormattedName = H5StorageUtil.appendIssue(connectivityData.name,
                  H5StorageUtil.getHostStateIssue(connectivityData.connectionState, connectivityData.powerState));
            currentItem.init(hostFormattedName, hostMount);
            // A null mounted flag counts as mounted. Only an explicit FALSE marks the host as
            // unmounted.
            currentItem.isMounted = hostMount.mountInfo.mounted == null
                  || Boolean.TRUE.equals(hostMount.mountInfo.mounted);
            // Any state other than connected, including null, gives false.
            currentItem.isHostConnected =
               HostSystem.ConnectionState.connected == connectivityData.connectionState;
            result.add(currentItem);
         }
      }

      return result.toArray(new VmfsDatastoreConnectivityItem[result.size()]);
   }

   /**
    * Used in the Configure tab of Datastore to determine the hosts mounted to this Datastore when it
    * is of type NFS or VVol. Returns an array of data objects
    * {@link NfsVvolDatastoreConnectivityItem}. When the query response object
    * {@link DatastoreConnectivityData} is not null and its HostMount, HostData and
    * VmknicBindingCapabilityData properties are not null, for each host that has a HostMount
    * we create a NfsVvolDatastoreConnectivityItem and add it to the response list.
    * If no hosts are found for the current {@code datastoreRef} or the dataservice response
    * is incomplete an empty array is returned.
    */
   @ModelMetadata(type = "Datastore", propertyNamespace = "connectivityWithHost",
                  property = "nfsVvolDatastoreConnectivity")
   public NfsVvolDatastoreConnectivityItem[] getNfsVvolDatastoreConnectivity(ManagedObjectReference datastoreRef) {

      DatastoreConnectivityData dataserviceResponse =
         _queryBindingService.prepare(DatastoreConnectivityData.class).fetch(datastoreRef);
      // The vmknic capability data is also required here, so its absence alone empties the result.
      if (dataserviceResponse == null || dataserviceResponse.hostMounts == null
          || dataserviceResponse.hostsData == null || dataserviceResponse.vmknicBindingCapabilityData == null) {
         return new NfsVvolDatastoreConnectivityItem[0];
      }

      List<NfsVvolDatastoreConnectivityItem> result = new ArrayList<>();
      Map<ManagedObjectReference, Datastore.HostMount> hostMountIndex =
         buildHostMountIndex(dataserviceResponse.hostMounts);

      for (HostConnectivityData connectivityData : dataserviceResponse.hostsData) {
         Datastore.HostMount hostMount = hostMountIndex.get(connectivityData.provider);
         if (hostMount != null) {
            NfsVvolDatastoreConnectivityItem currentItem = new NfsVvolDatastoreConnectivityItem();
            String hostFormattedName = H5StorageUtil.appendIssue(connectivityData.name,
                  H5StorageUtil.getHostStateIssue(connectivityData.connectionState, connectivityData.powerState));
            currentItem.init(hostFormattedName, hostMount);
            currentItem.accessMode = H5StorageUtil.formatAccessMode(hostMount.mountInfo.accessMode);
            NasVolume nasVolume =
               H5StorageUtil.getNasVolumeByMountInfo(connectivityData.fileSystemVolumeInfo, hostMount.mountInfo);

            currentItem.kerberosAuthentication = H5StorageUtil.formatKerberosAuthentication(nasVolume);

            for (VmknicBindingCapabilityData capabilityData : dataserviceResponse.vmknicBindingCapabilityData) {
               // Capability data is matched by host name, not by reference. The loop does not
               // break, so the last matching entry wins.
               if (capabilityData.hostName.equals(connectivityData.name)) {
                  currentItem.isVmknicBindingSupported = capabilityData.isVmknicBindingSupported;

                  // The vmknic name is copied only when binding is explicitly supported. A null or
                  // FALSE value leaves it unset.
                  if (Boolean.TRUE.equals(currentItem.isVmknicBindingSupported)) {
                     currentItem.vmknicName = hostMount.mountInfo.vmknicName;
                  }
               }
            }
            result.add(currentItem);
         }
      }

      return result.toArray(new NfsVvolDatastoreConnectivityItem[result.size()]);
   }

   /**
    * Duplicate keys keep the last mount in array order.
    */
   private static Map<ManagedObjectReference, Datastore.HostMount> buildHostMountIndex(Datastore.HostMount[] hostMounts) {
      Map<ManagedObjectReference, Datastore.HostMount> map = new HashMap<>();
      for (Datastore.HostMount mountInfo : hostMounts) {
         map.put(mountInfo.key, mountInfo);
      }
      return map;
   }
}
