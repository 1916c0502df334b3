// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The callback of an asynchronous operation that is also its future: the stub completes it with
 * {@link #onResult} or {@link #onError}; {@link #get()} gives the result or throws an
 * {@link ExecutionException} whose cause is the error.
 */
public class AsyncCallbackFuture<T> implements Future<T> {
   private final CompletableFuture<T> future = new CompletableFuture<>();

   public void onResult(T result) {
      future.complete(result);
   }

   public void onError(RuntimeException error) {
      future.completeExceptionally(error);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return future.isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return future.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return future.get(timeout, unit);
   }
}
