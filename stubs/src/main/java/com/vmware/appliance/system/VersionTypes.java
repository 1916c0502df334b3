// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.system;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class VersionTypes {

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String version;

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
