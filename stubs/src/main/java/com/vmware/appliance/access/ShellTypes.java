// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.access;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ShellTypes {

   /** Whether the shell is enabled and for how long (seconds). */
   public static class ShellConfig implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private Boolean enabled;
      private long timeout;

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public long getTimeout() {
         return timeout;
      }

      public void setTimeout(long timeout) {
         this.timeout = timeout;
      }
   }
}
