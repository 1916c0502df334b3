/*
 * Reconfigures a switch with the spec's config and returns the resulting task. The switch is
 * resolved from the spec's reference.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsReconfigureCommandSpec;

public class DvsReconfigureCommand extends TaskCommand {

    public DvsReconfigureCommand(DvsReconfigureCommandSpec commadSpec) {
        setCommandSpec(commadSpec);
    }

    @Override
    protected Task launch() throws Exception {
        DvsReconfigureCommandSpec commandSpec = (DvsReconfigureCommandSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(commandSpec.mor);
        // The returned reference points to a task, which is resolved so its progress can be
        // tracked.
        ManagedObjectReference mo = dvs.reconfigure(commandSpec.configSpec);
        Task task = (Task)ManagedObjectUtil.getManagedObject(mo);
        return task;
    }

}
