// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.common.util.concurrent.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes executors whose threads are named after them. */
public final class ExecutorFactory {
   private ExecutorFactory() {
   }

   /** A pool of at most that many daemon threads named {@code <name>-<n>}. */
   public static ExecutorService createExecutor(String name, int threads) {
      AtomicInteger count = new AtomicInteger();
      return Executors.newFixedThreadPool(threads, r -> {
         Thread t = new Thread(r, name + "-" + count.incrementAndGet());
         t.setDaemon(true);
         return t;
      });
   }
}
