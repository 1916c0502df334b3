package com.vmware.vsphere.client.host.dsclusterconnectivity;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * A datastore of a datastore cluster that hosts of a cluster are not connected to, as the
 * {@link HostDatastoreClusterConnectivityInfoService} reports it.
 */
@data
public class HostDatastoreClusterConnectivityInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /** The datastore cluster. */
   public ManagedObjectReference dsCluster;
   /** Its datastore that some of the hosts do not see. */
   public ManagedObjectReference datastore;
   public String datastoreName;
   /** The hosts, of those asked about, that are not connected to the datastore. */
   public ManagedObjectReference[] notConnectedHosts;
}
