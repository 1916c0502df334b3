/*
 * Adds one portgroup to a switch and returns the task that performs it. The command spec supplies
 * the switch reference and a single portgroup config.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreatePortgroupCommandSpec;

public class DvsCreatePortgroupCommand extends TaskCommand {

    public DvsCreatePortgroupCommand(DvsCreatePortgroupCommandSpec spec) {
        setCommandSpec(spec);
    }
    
    @Override
    protected Task launch() throws Exception {
        DvsCreatePortgroupCommandSpec commandSpec = (DvsCreatePortgroupCommandSpec) getCommandSpec();
        
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(commandSpec.mor);
        // addPortgroups takes an array, but this command always passes exactly one config, so each
        // command creates one portgroup.
        ManagedObjectReference mo = dvs.addPortgroups(new DistributedVirtualPortgroup.ConfigSpec[] { commandSpec.configSpec });
        Task task = (Task) ManagedObjectUtil.getManagedObject(mo);
        return task;
    }

}
