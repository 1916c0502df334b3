// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.protocol;

import java.util.concurrent.ExecutorService;

/** Settings of a protocol connection: the executor of its asynchronous calls. */
public class ClientConfiguration {
   private final ExecutorService executor;

   ClientConfiguration(ExecutorService executor) {
      this.executor = executor;
   }

   public ExecutorService getExecutor() {
      return executor;
   }

   public static class Builder {
      private ExecutorService executor;

      public Builder setExecutor(ExecutorService executor) {
         this.executor = executor;
         return this;
      }

      public ClientConfiguration getConfig() {
         return new ClientConfiguration(executor);
      }
   }
}
