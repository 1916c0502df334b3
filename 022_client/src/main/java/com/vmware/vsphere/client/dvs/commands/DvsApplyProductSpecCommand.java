/*
 * Applies a product spec operation to a switch as a task. The operation type and product spec come
 * from the command spec, and the returned task reference is resolved into a Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsApplyProductSpecCommandSpec;

public class DvsApplyProductSpecCommand extends TaskCommand {

    public DvsApplyProductSpecCommand(final DvsApplyProductSpecCommandSpec spec) {
        setCommandSpec(spec);
    }

    @Override
    protected Task launch() throws Exception {
        DvsApplyProductSpecCommandSpec spec = (DvsApplyProductSpecCommandSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
                .getManagedObject(spec.mor);
        // The operation type is sent by its toString form, so that string must be an operation
        // name the switch accepts.
        ManagedObjectReference mo = dvs.performProductSpecOperation(
                spec.operationType.toString(), spec.productSpec);
        Task task = (Task) ManagedObjectUtil.getManagedObject(mo);
        return task;
    }
}
