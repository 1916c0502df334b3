// Stands in for the maker's library: only what this project calls.
package com.vmware.bifrost.bus;

/** A stream of responses sent on a channel. */
public interface BusTransaction {
   /** Sends the next response. */
   void tick(Object payload);

   /** Ends the stream. */
   void unsubscribe();
}
