// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ItemTypes {

   /** A subscription that an item is published to. */
   public static class DestinationSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String subscription;

      public DestinationSpec() {
      }

      public String getSubscription() {
         return subscription;
      }

      public void setSubscription(String subscription) {
         this.subscription = subscription;
      }

      public static class Builder {
         private final DestinationSpec built = new DestinationSpec();

         public Builder(String subscription) {
            built.subscription = subscription;
         }

         public DestinationSpec build() {
            return built;
         }
      }
   }
}
