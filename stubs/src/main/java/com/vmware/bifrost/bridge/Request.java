// Stands in for the maker's library: only what this project calls.
package com.vmware.bifrost.bridge;

import java.util.UUID;

/** A request received on a message bus channel: its id, name and payload. */
public class Request {
   private final UUID id;
   private final String request;
   private final Object payload;

   public Request(UUID id, String request, Object payload) {
      this.id = id;
      this.request = request;
      this.payload = payload;
   }

   public UUID getId() {
      return id;
   }

   public String getRequest() {
      return request;
   }

   public Object getPayload() {
      return payload;
   }
}
