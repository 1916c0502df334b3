// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class About implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private String version;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }
}
