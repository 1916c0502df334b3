package com.vmware.vise.util.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates the platform's thread pools; each is registered with the
 * {@link ThreadPoolManager}.
 */
public final class ThreadPoolFactory {
   /** Idle threads above the core size end after this many seconds. */
   private static final long KEEP_ALIVE_SECONDS = 60;

   private ThreadPoolFactory() {
   }

   /**
    * A pool without a queue: each task goes to an idle thread or a new one, up
    * to maxSize threads; beyond that the handler takes it.
    */
   public static ThreadPoolExecutor newFlexibleThreadPool(int coreSize, int maxSize,
         ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
      ThreadPoolExecutor pool = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory,
            rejectedExecutionHandler);
      ThreadPoolManager.getInstance().register(pool);
      return pool;
   }

   /**
    * A pool of coreSize threads that queues up to queueCapacity tasks and adds
    * threads, up to maxSize, only when the queue is full; beyond that tasks are
    * rejected.
    */
   public static ExecutorService newDynamicThreadPool(int coreSize, int maxSize,
         int queueCapacity, ThreadFactory threadFactory) {
      ThreadPoolExecutor pool = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueCapacity), threadFactory);
      ThreadPoolManager.getInstance().register(pool);
      return pool;
   }

   /**
    * A {@link QueuingCachedThreadPool}.
    */
   public static ExecutorService newQueingCachedThreadPool(int maxSize,
         ThreadFactory threadFactory, long keepAliveTime, TimeUnit keepAliveUnit,
         long taskExpirationTime, TimeUnit taskExpirationUnit,
         QueuingCachedThreadPool.TaskExpirationPolicy expirationPolicy) {
      QueuingCachedThreadPool pool = new QueuingCachedThreadPool(maxSize, threadFactory,
            keepAliveTime, keepAliveUnit, taskExpirationTime, taskExpirationUnit, expirationPolicy);
      ThreadPoolManager.getInstance().register(pool);
      return pool;
   }
}
