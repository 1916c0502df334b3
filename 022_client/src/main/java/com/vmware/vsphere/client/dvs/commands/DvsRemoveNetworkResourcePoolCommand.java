/*
 * Removes network resource pools from a switch asynchronously. The pools are identified by the
 * keys in the spec, and the outcome comes back through a Void future.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;

public class DvsRemoveNetworkResourcePoolCommand extends FutureCommand {

    public DvsRemoveNetworkResourcePoolCommand(final DvsRemoveNetworkResourcePoolSpec spec) {
        setCommandSpec(spec);
    }
    
    @Override
    protected ClientFutureImpl<?> launch() throws Exception {
        DvsRemoveNetworkResourcePoolSpec spec = (DvsRemoveNetworkResourcePoolSpec) getCommandSpec();
        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(spec.mor);
        ClientFutureImpl<Void> future = new ClientFutureImpl<>();
        // All keys are sent in one call, so several pools can be removed together.
        dvs.removeNetworkResourcePool(spec.keys, future);
        
        return future;
    }
}
