/*
 * Names a required host plus an optional VMFS UUID and unmap priority, with the priority kept as a
 * plain string.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmfsDatastoreUnmapPrioritySpec {
   /* Required */ public ManagedObjectReference hostRef;
   /* Optional */ public String vmfsUuid;
   /* Optional */ public String unmapPriority;
}
