/*
 * Runs a portgroup reconfigure as a vSphere task. When the spec asks to discard its config
 * version, the version is first overwritten with the portgroup's current one, so the change is
 * applied against the latest configuration.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.TaskCommand;
import com.vmware.vsphere.client.dvportgroup.DvPortgroupReconfigureCommandSpec;

/** A command for reconfiguring a DistributedVirtualPortgroup */
public class DvPortgroupReconfigureCommand extends TaskCommand {
    
    /** Initializes the command with a
     * DvPortgroupReconfigureCommandSpec 
     * @param spec Command spec 
     * @param dataService Data Service 
     */
    public DvPortgroupReconfigureCommand(
            final DvPortgroupReconfigureCommandSpec spec
            , final DataService dataService) {
        setCommandSpec(spec);
        this._dataService = dataService;
    }
    
    /** Launches the DistributedVirtualPortgroup.reconfigure method for
     * dvPortGroup associated with the commandSpec */
    @Override
    protected Task launch() throws Exception {
        DvPortgroupReconfigureCommandSpec commandSpec = 
                (DvPortgroupReconfigureCommandSpec) getCommandSpec();

        // Writes the version read from "config.configVersion" into the spec's configSpec in place,
        // so the spec object itself is changed.
        if (commandSpec.discardExistingConfigVersion) {
            String currentConfigVersion = (String) QueryUtil.getProperty(
                    this._dataService
                    , commandSpec.mor
                    , "config.configVersion");
            commandSpec.configSpec.configVersion = currentConfigVersion;
        }
        
        DistributedVirtualPortgroup pg = (DistributedVirtualPortgroup)
                ManagedObjectUtil.getManagedObject(commandSpec.mor);
        // reconfigure returns only a task reference. It is resolved into a Task object that the
        // caller can track.
        ManagedObjectReference taskRef = pg.reconfigure(commandSpec.configSpec);
        return (Task)ManagedObjectUtil.getManagedObject(taskRef);
    }

    private final DataService _dataService;
}
