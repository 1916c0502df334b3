package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.data;

/**
 * Edit spec wrapper object for remove all operation on the snapshots of a
 * virtual machine
 */
@data
@applyThrows({
   "com.vmware.vim.binding.vim.fault.NotSupported", 
   "com.vmware.vim.binding.vim.fault.TaskInProgress", 
   "com.vmware.vim.binding.vim.fault.InvalidPowerState",
   "com.vmware.vim.binding.vim.fault.SnapshotFault", 
   "com.vmware.vim.binding.vim.fault.InvalidState"
})
public class VmSnapshotRemoveAllSpec extends DataObjectImpl {
   
   // Has no fields. Remove passes null to removeAllSnapshots, so no option set here reaches the
   // server.
   private static final long serialVersionUID = 1L;
}
