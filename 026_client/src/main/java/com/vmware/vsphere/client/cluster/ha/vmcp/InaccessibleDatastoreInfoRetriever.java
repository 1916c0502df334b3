package com.vmware.vsphere.client.cluster.ha.vmcp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Finds the datastore mounts of a cluster's hosts that are inaccessible.
 */
public interface InaccessibleDatastoreInfoRetriever {

   /**
    * @return one entry per inaccessible host mount of the cluster's datastores, never null
    */
   InaccessibleDatastoreInfo[] getInaccessibleDatastoreInfo(ManagedObjectReference clusterRef);
}
