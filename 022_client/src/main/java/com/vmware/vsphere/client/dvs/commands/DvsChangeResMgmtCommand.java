/*
 * Turns network resource management on or off for a switch. The call's outcome comes back through
 * a Void future instead of a Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.api.spec.DvsChangeResMgmtCommandSpec;

/**
 * Command to perform enable or disable network resource control for dvs.
 */
public class DvsChangeResMgmtCommand extends FutureCommand {
    public DvsChangeResMgmtCommand(DvsChangeResMgmtCommandSpec spec) {
        setCommandSpec(spec);
    }

    /** Performs the enable/disable network resource control for dvs */
    @Override
    protected ClientFutureImpl<?> launch() throws Exception {
        DvsChangeResMgmtCommandSpec commandSpec = (DvsChangeResMgmtCommandSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil.getManagedObject(commandSpec.mor);
        ClientFutureImpl<Void> future = new ClientFutureImpl<>();

        // A value of true enables resource management and false disables it. Completion or failure
        // is reported through the returned future.
        dvs.enableNetworkResourceManagement(commandSpec.isResMgmtEnabled, future);
        return future;
    }
}
