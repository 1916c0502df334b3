package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.util.Config;
import com.vmware.vise.util.concurrent.ThreadPoolManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating non-static thread pools that can be monitored
 * for Data Service thread pool utilization 
 */
public final class DataServiceThreadPoolFactory {
   private static final Logger _logger = LoggerFactory.getLogger(DataServiceThreadPoolFactory.class);

   /**
    * Idle threads above corePoolSize exit after this long.
    */
   private static final long KEEP_ALIVE_TIME_SECONDS = 60;
   
   /**
    * Creates a new thread pool that is sized to handle minimum corePoolSize 
    * concurrent tasks and can grow to handle at maximum maxPoolSize 
    * concurrent tasks.
    * 
    * @param threadPoolName - name of the thread pool, which will be used as a prefix in the thread name
    * @param corePoolSize - the least number of threads to keep in the pool
    * @param maxPoolSize - the maximum number of threads to allow in the pool
    * @param rejectedExecutionHandler - the handler to use when execution is blocked because the thread bounds and queue capacities are reached 
    */
   public static ExecutorService newCachedThreadPool(
      String threadPoolName,
      int corePoolSize,
      int maxPoolSize,
      RejectedExecutionHandler rejectedExecutionHandler
   ) {
      // Validate the parameters passed in 
      Validate.notEmpty(threadPoolName);
      Validate.isTrue(corePoolSize >= 0);
      // ThreadPoolExecutor also throws IllegalArgumentException if corePoolSize exceeds
      // maxPoolSize.
      Validate.isTrue(maxPoolSize > 0);
      Validate.notNull(rejectedExecutionHandler);

      // Create the thread factory and the thread pool executor
      ThreadFactory threadFactory = new DefaultThreadFactory(threadPoolName);
      // SynchronousQueue holds no tasks. Each submission goes to an idle thread or starts a new
      // one up to maxPoolSize; past that, the rejection handler runs at once.
      ThreadPoolExecutor service = new ThreadPoolExecutor(
         corePoolSize,
         maxPoolSize, 
         KEEP_ALIVE_TIME_SECONDS, 
         TimeUnit.SECONDS,
         new SynchronousQueue<Runnable>(),
         threadFactory,
         rejectedExecutionHandler);

      // Register with global ThreadPoolManager
      ThreadPoolManager.getInstance().register(service);

      int loggableSizeChange = Config.THREAD_POOL_LOGGABLE_SIZE_CHANGE;

      _logger.info(
         "Created cached thread pool '{}' with core size {} and max size {}. " 
            + "Will log if pool size changes with more than {} threads",
         new Object[] { threadPoolName, corePoolSize, maxPoolSize, loggableSizeChange });

      // Callers get the decorator, so every task carries the submitter's MDC.
      return new DataServiceThreadPoolDecorator(
         service,
         threadPoolName,
         loggableSizeChange);
   }

   private static final class DefaultThreadFactory implements ThreadFactory {
      private final AtomicInteger   createdThreadCount = new AtomicInteger();
      private final String _threadPoolName;

      DefaultThreadFactory(String threadPoolName) {
         assert !StringUtils.isEmpty(threadPoolName);
         _threadPoolName = threadPoolName;
      }

      @Override
      public Thread newThread(Runnable runnable) {
         // The format of the thread name is [Data Service thread pool name]-[incremented thread counter]
         String threadName = _threadPoolName + '-' + createdThreadCount.incrementAndGet();
         // The new thread inherits daemon status and priority from whichever thread creates it.
         Thread thread = new Thread(runnable, threadName);
         return thread;
      }
   }
}
