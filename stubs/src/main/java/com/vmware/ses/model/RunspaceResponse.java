// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class RunspaceResponse implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
