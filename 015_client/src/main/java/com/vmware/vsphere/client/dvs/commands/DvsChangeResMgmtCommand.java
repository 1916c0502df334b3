/*
 * Turns network resource management on or off for one DVS. launch looks up the switch named by
 * commandSpec.mor and passes the flag to a single call. It returns a Void future that reports only
 * completion or failure.
 */
package com.vmware.vsphere.client.dvs.commands;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.specs.DvsChangeResMgmtCommandSpec;

/**
 * Command responsible for enabling or disabling the network resource management of the chosen DVS
 */
public class DvsChangeResMgmtCommand extends FutureCommand {
   public DvsChangeResMgmtCommand(DvsChangeResMgmtCommandSpec spec) {
      super();
      setCommandSpec(spec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      DvsChangeResMgmtCommandSpec commandSpec = (DvsChangeResMgmtCommandSpec) getCommandSpec();
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(commandSpec.mor);

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      // The same call serves both directions: the value of isResMgmtEnabled alone decides whether
      // management is enabled or disabled.
      dvs.enableNetworkResourceManagement(commandSpec.isResMgmtEnabled, future);
      return future;
   }
}
