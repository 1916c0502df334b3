// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.vmware.vim.vmomi.core.Future;

/**
 * A {@link Future} whose get() blocks until the result, the fault or a cancel arrives. Only the first
 * completion counts.
 */
public class BlockingFuture<T> implements Future<T> {

   private final CountDownLatch done = new CountDownLatch(1);
   private volatile T result;
   private volatile Exception fault;
   private volatile boolean cancelled;

   public void set() {
      set(null);
   }

   @Override
   public void set(T result) {
      synchronized (done) {
         if (isDone()) {
            return;
         }
         this.result = result;
         done.countDown();
      }
   }

   @Override
   public void setException(Exception fault) {
      synchronized (done) {
         if (isDone()) {
            return;
         }
         this.fault = fault;
         done.countDown();
      }
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      synchronized (done) {
         if (isDone()) {
            return false;
         }
         cancelled = true;
         done.countDown();
         return true;
      }
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done.getCount() == 0;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      return report();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (!done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return report();
   }

   private T report() throws ExecutionException {
      if (cancelled) {
         throw new CancellationException();
      }
      if (fault != null) {
         throw new ExecutionException(fault);
      }
      return result;
   }
}
