// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.client;

import java.util.HashMap;
import java.util.Map;

/** Settings of an {@link ApiClient} by key (e.g. {@code vapi.stub.config}, {@code http.client.config}). */
public class Configuration {
   private final Map<String, Object> properties;

   Configuration(Map<String, Object> properties) {
      this.properties = new HashMap<>(properties);
   }

   public Object getProperty(String key) {
      return properties.get(key);
   }

   public static class Builder {
      private final Map<String, Object> properties;

      public Builder(Map<String, Object> properties) {
         this.properties = new HashMap<>(properties);
      }

      public Configuration build() {
         return new Configuration(properties);
      }
   }
}
