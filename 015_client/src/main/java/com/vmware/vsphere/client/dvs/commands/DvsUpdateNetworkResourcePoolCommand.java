/*
 * Updates the settings of one network resource pool on a DVS. launch resolves the switch named by
 * spec.mor and starts the update call, returning a Void future that reports only completion or
 * failure.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsUpdateNetworkResourcePoolSpec;

/**
 * Command that is responsible for executing the updateNetworkResourcePool operation on selected DVS
 */
public class DvsUpdateNetworkResourcePoolCommand extends FutureCommand {

   public DvsUpdateNetworkResourcePoolCommand(DvsUpdateNetworkResourcePoolSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      DvsUpdateNetworkResourcePoolSpec spec = (DvsUpdateNetworkResourcePoolSpec)getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil
            .getManagedObject(spec.mor);

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // updateNetworkResourcePool takes an array of pool config specs, so the single spec.spec is
      // wrapped in a one-element array; the future passed in receives the outcome.
      dvs.updateNetworkResourcePool(new NetworkResourcePool.ConfigSpec[] { spec.spec }, future);
      return future;

   }
}
