/*
 * Options for removing one snapshot. Both fields are passed unchanged to Snapshot.remove; by
 * default children are kept and disks are consolidated.
 */
package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.data;

/**
 * Edit spec wrapper object for remove operation on a snapshot
 */
@data
@applyThrows({
   "com.vmware.vim.binding.vim.fault.TaskInProgress",
   "com.vmware.vim.binding.vim.fault.InvalidState" })
public class VmSnapshotRemovalSpec extends DataObjectImpl {
   
   public boolean removeChildren = false;
   
   public Boolean consolidate = true;
   
   private static final long serialVersionUID = 1L;
}
