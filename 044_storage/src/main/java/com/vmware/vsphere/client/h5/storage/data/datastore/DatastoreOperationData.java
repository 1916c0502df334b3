package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This class is used to contain data for datastore operations.
 * It contains properties which are common for these operations.
 */
public class DatastoreOperationData {
	// data which contains data specific for each host
	public HostData[] availableHosts;

	public DatastoreOperationData() {
	}

	/**
	 * Uses an empty array instead of null, so callers can iterate even when no hosts are
	 * available.
	 */
	public static DatastoreOperationData emptyData() {
		DatastoreOperationData result = new DatastoreOperationData();
		result.availableHosts = new HostData[0];
		return result;
	}

	public static class HostData {
		public ManagedObjectReference hostRef;
		public String formattedName;
		// this name is used if the host is from a cluster
		// it is null for standalone hosts
		public String clusterName;
		/**
		 * Whether the operation may run on this host.
		 */
		public boolean isOperationAllowed;
	}
}
