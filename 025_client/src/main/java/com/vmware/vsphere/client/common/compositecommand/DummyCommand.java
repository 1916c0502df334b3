/*
 * Gives the engine a future command that starts no outside work: launch hands back a future that
 * is already set, so the command's state is decided on its first poll, with no server call.
 */
package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;

/**
 * Command that completes immediately without performing any operation.
 */
public class DummyCommand extends FutureCommand {

   /**
    * The spec is kept so the engine can read its dependentSpecs after this command succeeds.
    */
   public DummyCommand(DummyCommandSpec commandSpec) {
      setCommandSpec(commandSpec);
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {

      ClientFutureImpl<Object> future = new ClientFutureImpl<Object>();
      future.set();

      return future;
   }

}
