/*
 * Logs each rejection with the pool's name, its busy threads, its maximum size and its queue
 * length. It then passes the task to the wrapped handler, which decides what happens to it.
 */
package com.vmware.vise.util.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs each task a pool rejects, then hands it to another handler.
 */
public class LoggingRejectedExecutionHandler implements RejectedExecutionHandler {
   private static final Log _logger = LogFactory.getLog(LoggingRejectedExecutionHandler.class);

   private final RejectedExecutionHandler _delegate;
   private final String _poolName;

   public LoggingRejectedExecutionHandler(RejectedExecutionHandler delegate, String poolName) {
      _delegate = delegate;
      _poolName = poolName;
   }

   @Override
   public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
      _logger.warn("The thread pool " + _poolName + " rejected a task: " + executor.getActiveCount()
            + " of at most " + executor.getMaximumPoolSize() + " threads busy, "
            + executor.getQueue().size() + " tasks queued");
      // Delegating only after logging means the warning is written even when the delegate throws,
      // as AbortPolicy does.
      _delegate.rejectedExecution(task, executor);
   }
}
