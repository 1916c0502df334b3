// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.core;

import java.util.HashMap;
import java.util.Map;

/** What travels with an operation: application data (e.g. the operation id) and the security context. */
public class ExecutionContext {
   private final ApplicationData applicationData;
   private final SecurityContext securityContext;

   public ExecutionContext() {
      this(null, null);
   }

   public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
      this.applicationData = applicationData;
      this.securityContext = securityContext;
   }

   public ApplicationData retrieveApplicationData() {
      return applicationData;
   }

   public SecurityContext retrieveSecurityContext() {
      return securityContext;
   }

   /** Text properties of the calling application. */
   public static class ApplicationData {
      private final Map<String, String> properties = new HashMap<>();

      public ApplicationData() {
      }

      public ApplicationData(Map<String, String> properties) {
         this.properties.putAll(properties);
      }

      public String getProperty(String key) {
         return properties.get(key);
      }

      public void setProperty(String key, String value) {
         properties.put(key, value);
      }
   }

   /** The credentials of an operation, as properties. */
   public interface SecurityContext {
      Object getProperty(String key);
   }
}
