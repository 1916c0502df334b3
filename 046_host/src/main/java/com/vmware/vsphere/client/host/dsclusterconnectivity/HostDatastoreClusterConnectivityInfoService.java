package com.vmware.vsphere.client.host.dsclusterconnectivity;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Finds the datastores of datastore clusters that the given hosts of a cluster are not
 * connected to. Optional: the host property provider answers null while no implementation is
 * given to it.
 */
public interface HostDatastoreClusterConnectivityInfoService {

   HostDatastoreClusterConnectivityInfo[] getConnectivityInfoForHosts(
         ManagedObjectReference clusterRef, Object[] hostRefs);
}
