/*
 * Creates a distributed virtual switch inside a folder and returns the creation task. The command
 * spec's mor names the folder, not a switch.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreateCommandSpec;

public class DvsCreateCommand extends TaskCommand {

    public DvsCreateCommand(DvsCreateCommandSpec spec) {
        setCommandSpec(spec);
    }

    @Override
    protected Task launch() throws Exception {
        DvsCreateCommandSpec commandSpec = (DvsCreateCommandSpec) getCommandSpec();
        
        // The reference must point to a Folder, or this cast throws.
        Folder dvsFolder = (Folder)ManagedObjectUtil.getManagedObject(commandSpec.mor);
        // Creation returns a task reference rather than the new switch.
        ManagedObjectReference mo = 
                dvsFolder.createDistributedVirtualSwitch(commandSpec.createSpec);
        
        Task task = (Task)ManagedObjectUtil.getManagedObject(mo);
        return task;
    }
}
