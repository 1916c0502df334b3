package com.vmware.vcde.common.services;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Does the tracking of an AutoCloseableFutureAware handle: counts the futures registered with it
 * that are not done, and calls the handle's doClose once it is closed and none is left, at once
 * or when the last one completes.
 */
public class AutoCloseableFutureCallback {

   private final AutoCloseableFutureAware owner;
   private final ListenableFutureFactory listenableFutureFactory;
   private final List<Future<?>> pending = new ArrayList<Future<?>>();
   private boolean closed;
   private boolean doneClosing;

   public AutoCloseableFutureCallback(AutoCloseableFutureAware owner,
         ListenableFutureFactory listenableFutureFactory) {
      this.owner = owner;
      this.listenableFutureFactory = listenableFutureFactory;
   }

   /**
    * Tracks the future until it is done.
    */
   public void registerFuture(final Future<?> future) {
      synchronized (this) {
         if (future.isDone()) {
            return;
         }
         pending.add(future);
      }
      ListenableFuture<?> listenable = listenableFutureFactory.toListenableFuture(future);
      listenable.addListener(new Runnable() {
         @Override
         public void run() {
            done(future);
         }
      }, Runnable::run);
   }

   /**
    * Closes the owner once its futures are done.
    */
   public void close() {
      synchronized (this) {
         closed = true;
      }
      closeIfIdle();
   }

   private void done(Future<?> future) {
      synchronized (this) {
         pending.remove(future);
      }
      closeIfIdle();
   }

   private void closeIfIdle() {
      synchronized (this) {
         if (!closed || doneClosing || !pending.isEmpty()) {
            return;
         }
         doneClosing = true;
      }
      owner.doClose();
   }
}
