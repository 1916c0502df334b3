/*
 * Removes a named portgroup from a host as an asynchronous command. launch resolves the spec's
 * NetworkSystem reference, starts removePortGroup with a future that the call completes, and sends
 * any exception thrown while starting into that same future.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;

/**
 * Command that removes a portgroup with a specified name from a host.
 */
public class RemovePortgroupCommand extends FutureCommand {

   /**
    * The spec must be a RemovePortgroupCommandSpec, since launch casts it back to that type.
    */
   public RemovePortgroupCommand(final RemovePortgroupCommandSpec commandSpec) {
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      ClientFutureImpl<Void> result = new ClientFutureImpl<Void>();

      try {
         RemovePortgroupCommandSpec commandSpec = (RemovePortgroupCommandSpec) getCommandSpec();

         NetworkSystem networkSystem =
            (NetworkSystem) ManagedObjectUtil.getManagedObject(commandSpec.networkSystemReference);

         networkSystem.removePortGroup(commandSpec.portgroupName, result);
      } catch (Exception e) {
         // Failures while casting, resolving or starting the call are reported through the
         // returned future, not thrown, so callers handle them the same way as remote failures.
         result.setException(e);
      }

      return result;
   }
}
