/*
 * Pairs a host reference with the SCSI disk wrapper that the query is about.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreIncreaseOptionsQuerySpec {
   public ManagedObjectReference host;
   public ScsiDiskInfo scsiDiskInfo;
}
