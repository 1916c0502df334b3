/*
 * A one-shot result holder that a server operation completes through setResult or setError, while
 * callers block in get until one of them is recorded. The setters and both get methods synchronize
 * on the instance: the setters raise resultAvailable and call notifyAll, and the getters loop on
 * that flag before reading. Progress sits in an AtomicReference so it can be read without the
 * lock, and either completion path sets it to 100 of 0–100. An error recorded by setError is
 * rethrown from get wrapped in ExecutionException, and cancel always returns false.
 */
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.Progress;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Await implementation.
 *
 * @param <T> Pre-defined type
 */
public class AsyncContextImpl<T> extends AsyncContext<T> implements Future<T> {
   private T result = null;
   private RuntimeException error = null;
   private final InvocationContext invocationContext;
   private final AtomicReference<Progress> progress = new AtomicReference<>();
   /**
    * Volatile because isDone reads it without the lock and must see the write made inside
    * setResult or setError.
    */
   private volatile boolean resultAvailable = false;

   /**
    * With this constructor getInvocationContext returns null.
    */
   public AsyncContextImpl() {
      invocationContext = null;
   }

   public AsyncContextImpl(InvocationContext invocationContext) {
      this.invocationContext = invocationContext;
   }

   public InvocationContext getInvocationContext() {
      return invocationContext;
   }

   public void updateProgress(Progress progress) {
      this.progress.set(progress);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vapi.bindings.server.AsyncContext#setResult(java.lang.Object)
    */
   @Override
   public void setResult(T result) {
      synchronized (this) {
         this.result = result;
         this.resultAvailable = true;
         // Completion is published as full progress so anyone polling getProgress sees 100 once
         // the result is in.
         updateProgress(new Progress(0, 100, 100));
         notifyAll();
      }
   }

   /**
    * If both setters are called, get throws for the error, because it checks error before
    * returning result.
    */
   public void setError(RuntimeException ex) {
      synchronized (this) {
         this.error = ex;
         this.resultAvailable = true;
         updateProgress(new Progress(0, 100, 100));
         notifyAll();
      }
   }

   public Progress getProgress() {
      return progress.get();
   }

   /**
    * When called, this simply returns false which means operation cannot be cancelled.
    *
    * @see java.util.concurrent.Future#cancel(boolean)
    */
   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   /**
    * @see java.util.concurrent.Future#isCancelled()
    */
   @Override
   public boolean isCancelled() {
      return false;
   }

   /**
    * Even if this is true it might not mean that result is available, it could have failed
    *
    * @see java.util.concurrent.Future#isDone()
    */
   @Override
   public boolean isDone() {
      return resultAvailable;
   }

   /**
    * @see java.util.concurrent.Future#get()
    */
   @Override
   public T get() throws InterruptedException, ExecutionException {
      synchronized (this) {
         // Looping re-checks the flag after every wakeup, since wait can return spuriously; wait
         // releases the monitor so a setter can get in.
         while (!resultAvailable) {
            this.wait();
         }
         if (error != null) {
            throw new ExecutionException(error);
         }
         return result;
      }
   }

   /**
    * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
    */
   @Override
   public T get(
      long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
         TimeoutException {
      // toMillis truncates, so 1500 microseconds becomes 1 ms and anything under 1 ms becomes 0,
      // which ends in TimeoutException unless the result is already there.
      long timeoutMillis = unit.toMillis(timeout);
      synchronized (this) {
         long start = System.nanoTime();
         while (!resultAvailable) {
            // Remaining time is recomputed from nanoTime on each pass, so early wakeups do not
            // stretch the total: with a 500 ms timeout and a wakeup after 200 ms, the next wait is
            // 300 ms.
            long remainingMillis =
               timeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // This break also keeps wait from being called with 0, which would wait with no limit.
            if (remainingMillis <= 0) {
               break;
            }
            this.wait(remainingMillis);
         }
         if (!resultAvailable) {
            throw new TimeoutException();
         }
         if (error != null) {
            throw new ExecutionException(error);
         }
         return result;
      }
   }

}
