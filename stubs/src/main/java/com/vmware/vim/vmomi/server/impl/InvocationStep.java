// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.impl;

import java.util.concurrent.Executor;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;

/** Runs the task of each call on the executor (in the calling thread when none is set). */
public class InvocationStep implements ChainedProcessingStep<Activation, Activation> {

   private volatile Executor executor = Runnable::run;

   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   public Runnable buildTask(Activation activation) {
      return new InvocationTask(activation);
   }

   @Override
   public void process(Activation activation) {
      executor.execute(buildTask(activation));
   }
}
