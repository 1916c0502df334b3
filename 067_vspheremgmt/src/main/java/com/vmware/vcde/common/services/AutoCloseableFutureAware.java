package com.vmware.vcde.common.services;

import java.util.concurrent.Future;

/**
 * A handle of a remote service whose asynchronous calls are tracked: closing it releases its
 * connection (doClose) only once every future registered with it is done.
 */
public interface AutoCloseableFutureAware extends AutoCloseable {

   /** Tracks a future of a call made through this handle. */
   void registerFuture(Future<?> future);

   /** Closes the handle; its connection is released when its futures are done. */
   @Override
   void close();

   /** Releases the handle's connection. */
   void doClose();
}
