/*
 * Request carrier pairing a RelocateSpec with the move priority, used to validate the edited
 * defaults of a scheduled migration task.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationScheduledTaskEditDefaultsValidationSpec {
    public RelocateSpec spec;
    public VirtualMachine.MovePriority movePriority;
}
