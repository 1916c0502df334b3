/*
 * Reconfigures ports on a switch as a single task. The command spec supplies the switch reference
 * and the array of port config specs.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigurePortsCommandSpec;

/**
 * Command to perform reconfigure ports operations for dvs.
 */
public class DvsReconfigurePortsCommand extends TaskCommand {

    public DvsReconfigurePortsCommand(final DvsReconfigurePortsCommandSpec commadSpec) {
        setCommandSpec(commadSpec);
    }
    
    @Override
    protected Task launch() throws Exception {
        DvsReconfigurePortsCommandSpec commandSpec = (DvsReconfigurePortsCommandSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(commandSpec.mor);
        // All port specs go in one call, so one task covers every listed port.
        ManagedObjectReference mo = dvs.reconfigurePort(commandSpec.configSpecs);
        Task task = (Task)ManagedObjectUtil.getManagedObject(mo);
        return task;
    }
}
