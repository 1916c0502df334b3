/*
 * Adds one network resource pool to a DVS. The constructor stores the spec, and launch looks up
 * the switch named by spec.mor and starts the add call. It hands back a Void future, so callers
 * learn that the call finished or failed but receive no data.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsAddNetworkResourcePoolSpec;

/**
 * Command that is responsible for executing the addNetworkResourcePool operation on selected DVS
 */
public class DvsAddNetworkResourcePoolCommand extends FutureCommand {

   /**
    * The spec must be stored here because launch reads it back through getCommandSpec and casts it
    * to DvsAddNetworkResourcePoolSpec.
    */
   public DvsAddNetworkResourcePoolCommand(DvsAddNetworkResourcePoolSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      DvsAddNetworkResourcePoolSpec spec = (DvsAddNetworkResourcePoolSpec)getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)ManagedObjectUtil
            .getManagedObject(spec.mor);

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // addNetworkResourcePool takes an array, so the single spec.spec is wrapped in a one-element
      // array; the future is passed in to receive the outcome.
      dvs.addNetworkResourcePool(new NetworkResourcePool.ConfigSpec[] { spec.spec }, future);
      return future;

   }
}
