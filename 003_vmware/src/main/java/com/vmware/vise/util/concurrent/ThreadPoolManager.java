package com.vmware.vise.util.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Knows the platform's thread pools, so that they can be shut down together.
 */
public final class ThreadPoolManager {
   private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

   private final List<ExecutorService> _pools = new CopyOnWriteArrayList<ExecutorService>();

   private ThreadPoolManager() {
   }

   public static ThreadPoolManager getInstance() {
      return INSTANCE;
   }

   public void register(ExecutorService pool) {
      _pools.add(pool);
   }

   /**
    * Shuts every registered pool down; running tasks may finish.
    */
   public void shutdownAll() {
      for (ExecutorService pool : _pools) {
         pool.shutdown();
      }
   }
}
