package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;

import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command backed by an asynchronous call: launch starts the operation and returns its future,
 * which the engine polls through updateRuntimeInfo.
 */
public abstract class FutureCommand extends BaseCommand {
   private static final Log _logger = LogFactory.getLog(FutureCommand.class);

   private ClientFutureImpl<?> _future;

   /**
    * Final so that subclasses implement only launch. A null future from launch means there was
    * nothing to call: the command succeeds on the engine's next poll.
    */
   @Override
   public final void run() throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format("Running future command %s for spec:\n%s",
               this.getClass().getCanonicalName(),
               CommandDebugUtil.dumpCommandSpec(this.getCommandSpec(), false)));
      }
      this.runtimeInfo.state = CommandState.IN_PROGRESS;
      _future = launch();
   }

   /**
    * Reads the future: while it is not done the command stays in progress; once done, its value
    * becomes the result, or its fault the error.
    */
   public void updateRuntimeInfo() {
      if (_future == null) {
         this.runtimeInfo.state = CommandState.SUCCEEDED;
         return;
      }
      if (!_future.isDone()) {
         this.runtimeInfo.state = CommandState.IN_PROGRESS;
         return;
      }
      try {
         this.runtimeInfo.result = _future.get();
         this.runtimeInfo.progress = 100;
         this.runtimeInfo.state = CommandState.SUCCEEDED;
      } catch (ExecutionException e) {
         this.runtimeInfo.error = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
         this.runtimeInfo.state = CommandState.FAILED;
      } catch (Exception e) {
         this.runtimeInfo.error = e;
         this.runtimeInfo.state = CommandState.FAILED;
      }
   }

   protected abstract ClientFutureImpl<?> launch() throws Exception;
}
