/*
 * Extends the rename spec with memory and quiesce flags to describe a new snapshot. Name,
 * description, memory and quiesce are passed in that order to createSnapshot, or to a scheduled
 * CreateSnapshot_Task action.
 */
package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

/**
 * Edit spec wrapper object for the add operation on a snapshot
 */
@data
@creates("Snapshot")
@applyThrows({
   "com.vmware.vim.binding.vim.fault.NotSupported",
   "com.vmware.vim.binding.vim.fault.TaskInProgress",
   "com.vmware.vim.binding.vim.fault.VmConfigFault", 
   "com.vmware.vim.binding.vim.fault.FileFault", 
   "com.vmware.vim.binding.vim.fault.InvalidName",
   "com.vmware.vim.binding.vim.fault.InvalidState"})
public class VmSnapshotSpec extends VmSnapshotEditSpec {
   public boolean memory;
   public boolean quiesce;
   
   private static final long serialVersionUID = 1L;
}
