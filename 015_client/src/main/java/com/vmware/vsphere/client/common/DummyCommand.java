package com.vmware.vsphere.client.common;

import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;

/**
 * The command supports creating "no-op" commands. Its future is completed
 * immediately when the command is launched.
 */
public class DummyCommand extends FutureCommand {
   
   public DummyCommand(DummyCommandSpec commandSpec) {
      setCommandSpec(commandSpec);
   }
   
   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      ClientFutureImpl<Object> future = new ClientFutureImpl<Object>();
      // The future is completed before it is returned, so it is already done when launch() returns
      // and no work is performed.
      future.set();
      return future;
   }
}
