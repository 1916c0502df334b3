/*
 * Gathers a host, a disk wrapper, a size to add and a VMFS datastore option into one request.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreIncreaseSpec {
   public ManagedObjectReference host;
   public ScsiDiskInfo disk;
   /**
    * Primitive long, so it is 0 when unset.
    */
   public long sizeToAdd;
   public VmfsDatastoreOption increaseOption;
}
