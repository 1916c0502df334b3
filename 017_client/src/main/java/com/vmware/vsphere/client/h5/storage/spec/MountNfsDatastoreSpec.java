/*
 * Carries the NFS host items selected for mounting an NFS datastore.
 */
package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.data.datastore.NfsHostItem;

@Dto
public class MountNfsDatastoreSpec {

   public NfsHostItem[] hostsToMount;
}
