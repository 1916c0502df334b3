/*
 * Adds one network resource pool to a switch asynchronously. The spec's single pool config is
 * wrapped in a one-element array, and the outcome arrives through the returned future instead of a
 * Task.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;

public class DvsAddNetworkResourcePoolCommand extends FutureCommand {

    public DvsAddNetworkResourcePoolCommand(final DvsAddNetworkResourcePoolSpec spec) {
        setCommandSpec(spec);
    }
    
    @Override
    protected ClientFutureImpl<?> launch() throws Exception {
        DvsAddNetworkResourcePoolSpec spec = (DvsAddNetworkResourcePoolSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(spec.mor);
        ClientFutureImpl<Void> future = new ClientFutureImpl<>();
        // The future is typed Void because the operation yields no value, only completion or
        // failure.
        dvs.addNetworkResourcePool(new NetworkResourcePool.ConfigSpec[] { spec.spec }, future);
        
        return future;
    }

}
