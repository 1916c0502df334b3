// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class VersionsTypes {

   public static class RollbackSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String message;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }
   }
}
