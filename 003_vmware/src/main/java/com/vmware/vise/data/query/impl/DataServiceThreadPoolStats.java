package com.vmware.vise.data.query.impl;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the size of a thread pool whenever it changed by at least a given number of threads
 * since it was last logged.
 */
final class DataServiceThreadPoolStats {
   private static final Logger _logger = LoggerFactory.getLogger(DataServiceThreadPoolStats.class);

   private final ThreadPoolExecutor _executor;
   private final String _threadPoolName;
   private final int _loggableSizeChange;
   private int _lastLoggedSize;

   DataServiceThreadPoolStats(ThreadPoolExecutor executor, String threadPoolName,
         int loggableSizeChange) {
      _executor = executor;
      _threadPoolName = threadPoolName;
      _loggableSizeChange = loggableSizeChange;
   }

   void logUsageIfChanged() {
      int poolSize = _executor.getPoolSize();
      synchronized (this) {
         if (Math.abs(poolSize - _lastLoggedSize) < _loggableSizeChange) {
            return;
         }
         _lastLoggedSize = poolSize;
      }
      _logger.info("Thread pool '{}': {} threads, {} active, {} queued tasks", _threadPoolName,
            poolSize, _executor.getActiveCount(), _executor.getQueue().size());
   }
}
