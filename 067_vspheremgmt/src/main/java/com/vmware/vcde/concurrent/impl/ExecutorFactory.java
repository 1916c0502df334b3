package com.vmware.vcde.concurrent.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the thread pools of the vcde libraries; their daemon threads are named
 * "&lt;prefix&gt;-&lt;n&gt;".
 */
public final class ExecutorFactory {

   private ExecutorFactory() {
   }

   /**
    * @return a pool of the given number of threads with an unbounded queue
    */
   public static ExecutorService createExecutor(String threadNamePrefix, int threads) {
      return createExecutor(threadNamePrefix, threads, threads, 0, Integer.MAX_VALUE);
   }

   /**
    * @param keepAliveTime seconds an idle thread above the core size lives
    * @param queueSize the number of tasks waiting for a thread
    * @return a pool growing from the core to the maximum size once its queue is full
    */
   public static ExecutorService createExecutor(String threadNamePrefix, int corePoolSize,
         int maxPoolSize, int keepAliveTime, int queueSize) {
      return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(queueSize), new NamedThreadFactory(threadNamePrefix));
   }

   private static class NamedThreadFactory implements ThreadFactory {
      private final String prefix;
      private final AtomicInteger count = new AtomicInteger();

      NamedThreadFactory(String prefix) {
         this.prefix = prefix;
      }

      @Override
      public Thread newThread(Runnable r) {
         Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      }
   }
}
