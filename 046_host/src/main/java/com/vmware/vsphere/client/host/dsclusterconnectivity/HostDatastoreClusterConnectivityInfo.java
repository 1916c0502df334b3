package com.vmware.vsphere.client.host.dsclusterconnectivity;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * A datastore of a datastore cluster that hosts of a cluster are not connected to, as the
 * {@link HostDatastoreClusterConnectivityInfoService} reports it.
 */
@data
public class HostDatastoreClusterConnectivityInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}
