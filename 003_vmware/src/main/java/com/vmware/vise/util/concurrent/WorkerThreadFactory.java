package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the daemon worker threads of a pool, named after the pool.
 */
public class WorkerThreadFactory implements ThreadFactory {
   private final String _poolName;
   private final AtomicInteger _count = new AtomicInteger();

   public WorkerThreadFactory(String poolName) {
      _poolName = poolName;
   }

   @Override
   public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, _poolName + "-" + _count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
