package com.vmware.vise.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A pool that starts threads as tasks come, up to a maximum, lets idle threads
 * end, and queues the tasks that find all threads busy. A queue whose oldest
 * task has waited longer than the expiration time means the pool is stuck; new
 * tasks are then handled by the expiration policy instead of being queued.
 */
public class QueuingCachedThreadPool extends ThreadPoolExecutor {
   private static final Log _logger = LogFactory.getLog(QueuingCachedThreadPool.class);

   /** What happens to a task handed in while queued tasks have expired. */
   public enum TaskExpirationPolicy {
      /** The thread that hands the task in runs it. */
      CALLER_RUNS
   }

   private final long _expirationNanos;
   private final TaskExpirationPolicy _expirationPolicy;

   /** A queued task with the time it was queued at. */
   private static final class QueuedTask implements Runnable {
      final Runnable task;
      final long queuedAt = System.nanoTime();

      QueuedTask(Runnable task) {
         this.task = task;
      }

      @Override
      public void run() {
         task.run();
      }
   }

   public QueuingCachedThreadPool(int maxSize, ThreadFactory threadFactory, long keepAliveTime,
         TimeUnit keepAliveUnit, long taskExpirationTime, TimeUnit taskExpirationUnit,
         TaskExpirationPolicy expirationPolicy) {
      super(maxSize, maxSize, keepAliveTime, keepAliveUnit, new LinkedBlockingQueue<Runnable>(),
            threadFactory);
      allowCoreThreadTimeOut(true);
      _expirationNanos = taskExpirationUnit.toNanos(taskExpirationTime);
      _expirationPolicy = expirationPolicy;
   }

   @Override
   public void execute(Runnable task) {
      if (task == null) {
         throw new NullPointerException();
      }
      BlockingQueue<Runnable> queue = getQueue();
      Runnable oldest = queue.peek();
      if (oldest instanceof QueuedTask && !isShutdown()
            && System.nanoTime() - ((QueuedTask) oldest).queuedAt > _expirationNanos) {
         _logger.warn("Tasks of the pool waited longer than "
               + TimeUnit.NANOSECONDS.toMillis(_expirationNanos) + " ms in its queue; "
               + _expirationPolicy + " for the new task");
         // CALLER_RUNS
         task.run();
         return;
      }
      super.execute(new QueuedTask(task));
   }
}
