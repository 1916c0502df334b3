// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;

/** Makes one call received by the server. */
public class InvocationTask implements Runnable {

   private final Activation activation;

   public InvocationTask(Activation activation) {
      this.activation = activation;
   }

   @Override
   public void run() {
      try {
         activation.invoke();
      } catch (Exception e) {
         throw new IllegalStateException("Call " + activation.getMethod() + " failed", e);
      }
   }
}
