/*
 * Adds VMFS mount status and host connection status to the per-host connectivity item.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmfsDatastoreConnectivityItem extends DatastoreConnectivityItem {
   public boolean isMounted;
   public boolean isHostConnected;
}
