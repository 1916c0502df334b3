// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.inventory;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class NetworkTypes {

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String type;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
