// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

public class ExportFlagTypes {

   /** An export flag (as the server describes it). */
   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String option;
      private LocalizableMessage description;

      public String getOption() {
         return option;
      }

      public void setOption(String option) {
         this.option = option;
      }

      public LocalizableMessage getDescription() {
         return description;
      }

      public void setDescription(LocalizableMessage description) {
         this.description = description;
      }
   }
}
