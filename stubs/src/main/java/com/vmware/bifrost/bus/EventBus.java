// Stands in for the maker's library: only what this project calls.
package com.vmware.bifrost.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A message bus of this process: responses sent on a channel reach the channel's listeners. */
public class EventBus {
   private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

   /** Listens to the responses of a channel. */
   public void listenStream(String channel, Consumer<Object> listener) {
      listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
   }

   /** Starts a stream of responses on a channel, beginning with the payload if it is not null. */
   public BusTransaction respondStream(String channel, Object payload) {
      BusTransaction transaction = new BusTransaction() {
         private volatile boolean open = true;

         @Override
         public void tick(Object next) {
            if (open) {
               listeners.getOrDefault(channel, List.of()).forEach(l -> l.accept(next));
            }
         }

         @Override
         public void unsubscribe() {
            open = false;
         }
      };
      if (payload != null) {
         transaction.tick(payload);
      }
      return transaction;
   }
}
