/*
 * Removes network resource pools from a DVS. launch resolves the switch named by spec.mor, passes
 * spec.keys to the remove call, and returns a Void future.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;

/**
 * Command that is responsible for executing the removeNetworkResourcePool operation on selected DVS
 */
public class DvsRemoveNetworkResourcePoolCommand extends FutureCommand {

   public DvsRemoveNetworkResourcePoolCommand(DvsRemoveNetworkResourcePoolSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      DvsRemoveNetworkResourcePoolSpec spec = (DvsRemoveNetworkResourcePoolSpec)getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil
            .getManagedObject(spec.mor);

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // spec.keys is passed through unchanged and selects the pools to remove; the future passed
      // in receives only the outcome.
      dvs.removeNetworkResourcePool(spec.keys, future);
      return future;

   }
}
