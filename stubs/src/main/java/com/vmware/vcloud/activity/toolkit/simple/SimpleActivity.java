// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;

/**
 * An activity made of phases: {@link #phaseBegin()} starts it; each phase registers the futures it waits
 * for and names the next phase, which runs once they are done; {@link #finish(Object)} ends it with its
 * result. Hooks may keep serializable state on the activity.
 */
public abstract class SimpleActivity<T> {

   private final String id;
   private final String correlationId;
   private final Map<String, Future<?>> futures = new ConcurrentHashMap<>();
   private final Map<String, Serializable> hookState = new ConcurrentHashMap<>();
   private volatile Exception failure;

   protected SimpleActivity() {
      this(ActivityUtils.generateId(), ActivityUtils.generateId());
   }

   protected SimpleActivity(String id, String correlationId) {
      this.id = id;
      this.correlationId = correlationId;
   }

   public String getId() {
      return id;
   }

   public abstract Phase phaseBegin();

   protected void registerFuture(String name, Future<?> future) {
      futures.put(name, future);
   }

   /** The result of a registered future; its failure is thrown unchecked. */
   @SuppressWarnings("unchecked")
   protected <R> R getUncheckedFutureResult(String name) {
      Future<?> future = futures.get(name);
      if (future == null) {
         throw new IllegalStateException("No future registered as " + name);
      }
      try {
         return (R) future.get();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      }
   }

   protected Phase finish(T result) {
      return Phase.finished(result);
   }

   /** Ends the activity with a failure, which its run throws. */
   protected Phase finish(Exception error) {
      failure = error;
      return Phase.finished(null);
   }

   public Serializable getHookState(String key) {
      return hookState.get(key);
   }

   public void setHookState(String key, Serializable value) {
      hookState.put(key, value);
   }

   /** Runs the phases until the activity finishes; gives its result (the executor's entry point). */
   @SuppressWarnings("unchecked")
   public T run() throws Exception {
      Phase phase = phaseBegin();
      while (!phase.isFinished()) {
         List<Future<?>> pending = new ArrayList<>(futures.values());
         for (Future<?> f : pending) {
            try {
               f.get();
            } catch (ExecutionException e) {
               // reported when the phase reads the result
            }
         }
         phase = phase.run(this);
      }
      if (failure != null) {
         throw failure;
      }
      return (T) phase.getResult();
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + id + ", " + correlationId + "]";
   }
}
