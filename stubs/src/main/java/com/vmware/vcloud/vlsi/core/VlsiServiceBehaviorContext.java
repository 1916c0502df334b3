// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import java.util.concurrent.Executor;

/** What the service behaviors of a process share: the thread pool their clients use. */
public class VlsiServiceBehaviorContext {

   private final Executor executor;

   public VlsiServiceBehaviorContext(Executor executor) {
      this.executor = executor;
   }

   public Executor getExecutor() {
      return executor;
   }
}
