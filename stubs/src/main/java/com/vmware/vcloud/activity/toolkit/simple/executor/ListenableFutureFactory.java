// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

/** Turns plain futures into listenable ones, whose listeners run on the given executor. */
public class ListenableFutureFactory {

   private final Executor executor;

   public ListenableFutureFactory(Executor executor) {
      this.executor = executor;
   }

   public <T> ListenableFuture<T> toListenableFuture(Future<T> future) {
      return JdkFutureAdapters.listenInPoolThread(future, executor);
   }
}
