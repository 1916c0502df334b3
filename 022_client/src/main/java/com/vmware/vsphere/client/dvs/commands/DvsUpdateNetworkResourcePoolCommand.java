/*
 * Updates one network resource pool on a switch asynchronously. The spec's single config is
 * wrapped in a one-element array, and the outcome comes back through a Void future.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;

public class DvsUpdateNetworkResourcePoolCommand extends FutureCommand {

    public DvsUpdateNetworkResourcePoolCommand(final DvsUpdateNetworkResourcePoolSpec spec) {
        setCommandSpec(spec);
    }
    
    @Override
    protected ClientFutureImpl<?> launch() throws Exception {
        DvsUpdateNetworkResourcePoolSpec spec = (DvsUpdateNetworkResourcePoolSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(spec.mor);
        ClientFutureImpl<Void> future = new ClientFutureImpl<>();
        // Only one pool is updated per command, even though the call accepts an array.
        dvs.updateNetworkResourcePool(new NetworkResourcePool.ConfigSpec[] { spec.spec }, future);
        
        return future;
    }
}
