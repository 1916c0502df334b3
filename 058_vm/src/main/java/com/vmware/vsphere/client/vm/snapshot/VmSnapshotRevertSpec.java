/*
 * Options for a revert. Both fields go to Snapshot.revert, or to revertToCurrentSnapshot when the
 * target reference is the VM itself.
 */
package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Edit spec wrapper object for the action performed on a snapshot to revert
 */
@data
@applyThrows({
   "com.vmware.vim.binding.vim.fault.NotSupported",
   "com.vmware.vim.binding.vim.fault.TaskInProgress",
   "com.vmware.vim.binding.vim.fault.InsufficientResourcesFault",
   "com.vmware.vim.binding.vim.fault.InvalidState", 
   "com.vmware.vim.binding.vim.fault.FileFault", 
   "com.vmware.vim.binding.vim.fault.VmConfigFault"
})
public class VmSnapshotRevertSpec extends DataObjectImpl {
   
   // Defaults to false, so the revert call is not asked to suppress power-on.
   public boolean suppressPowerOn = false;
   
   // Passed as the first argument of either revert call and may be left null.
   @optional
   public ManagedObjectReference host;

   private static final long serialVersionUID = 1L;
}
