// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import java.util.concurrent.ExecutorService;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.vmomi.client.Client;

/** The process-wide settings of the service clients: their thread pool. */
public final class VlsiServiceContainer {

   private static volatile ExecutorService threadPool;

   private VlsiServiceContainer() {
   }

   public static void setThreadPool(ExecutorService pool) {
      threadPool = pool;
   }

   public static VlsiServiceBehaviorContext getServiceBehaviorContext() {
      return new VlsiServiceBehaviorContext(threadPool);
   }

   public static VimServiceInstanceContentAccessor getVimAccessor(Client client) {
      return new VimServiceInstanceContentAccessor(client);
   }
}
