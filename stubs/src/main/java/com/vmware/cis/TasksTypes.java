// Stands in for the maker's library: only what this project calls.
package com.vmware.cis;

import java.io.Serializable;
import java.util.Set;

import com.vmware.vapi.bindings.Structure;

public class TasksTypes {

   public static class FilterSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private Set<String> services;

      public Set<String> getServices() {
         return services;
      }

      public void setServices(Set<String> services) {
         this.services = services;
      }
   }
}
