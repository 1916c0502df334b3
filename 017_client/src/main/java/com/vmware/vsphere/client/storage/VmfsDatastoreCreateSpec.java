/*
 * Extends DatastoreCreateSpec with VMFS creation inputs: the binding create spec, plus an optional
 * creation option, disk and size.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;

public class VmfsDatastoreCreateSpec extends DatastoreCreateSpec {
   /**
    * Fully qualified because the binding type has the same simple name as this class.
    */
   public com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec vmfsDatastoreCreateSpec;
   /* Optional */ public VmfsDatastoreOption createOption;
   /* Optional */ public ScsiDiskInfo disk;
   /* Optional */ public long datastoreSize;
}
