/*
 * Carries the new name and description for a snapshot rename, plus the owning virtual machine. The
 * provider's apply reads that VM's snapshot tree for the old values and passes name and
 * description to rename.
 */
package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.updates;

/**
 * Edit spec wrapper object for the edit operation on a snapshot
 */
@data
@updates(type = "Snapshot", property = "name,description")
@applyThrows({
   "com.vmware.vim.binding.vim.fault.NotSupported",
   "com.vmware.vim.binding.vim.fault.InvalidName",
   "com.vmware.vim.binding.vim.fault.TaskInProgress",
   "com.vmware.vim.binding.vim.fault.InvalidState"})
public class VmSnapshotEditSpec extends DataObjectImpl {
   
   @optional
   public String name;
   
   @optional
   public String description;
   
   // Must be the VM that owns the snapshot being edited, because the old values are looked up in
   // this VM's snapshot tree.
   public ManagedObjectReference vm;
   
   private static final long serialVersionUID = 1L;
}
