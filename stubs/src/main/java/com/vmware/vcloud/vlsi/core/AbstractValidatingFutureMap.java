// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * A {@link FutureMap} of sessions: the first request of a key starts {@link #newSession}; a failed one is
 * dropped so that the next request tries again.
 */
public abstract class AbstractValidatingFutureMap<K, V> implements FutureMap<K, V> {

   private static final int TIMEOUT_SECONDS = 60;

   private final Map<K, BlockingFuture<V>> values = new ConcurrentHashMap<>();

   public abstract void newSession(AbstractVlsiServiceBehavior<K> behavior, K key, Future<V> newItem,
         int timeoutSecs);

   @Override
   public V get(AbstractVlsiServiceBehavior<K> behavior, K key) {
      BlockingFuture<V> created = new BlockingFuture<>();
      BlockingFuture<V> future = values.putIfAbsent(key, created);
      if (future == null) {
         future = created;
         newSession(behavior, key, created, TIMEOUT_SECONDS);
      }
      try {
         return future.get();
      } catch (ExecutionException e) {
         values.remove(key, future);
         Throwable cause = e.getCause();
         throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      }
   }
}
