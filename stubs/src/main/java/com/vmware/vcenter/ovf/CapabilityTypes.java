// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class CapabilityTypes {

   /**
    * Compared by identity here, while generated vAPI structures compare their fields.
    */
   public static class CapabilityInfo implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private Boolean importOva;
      private Boolean exportOva;

      public Boolean getImportOva() {
         return importOva;
      }

      public void setImportOva(Boolean importOva) {
         this.importOva = importOva;
      }

      public Boolean getExportOva() {
         return exportOva;
      }

      public void setExportOva(Boolean exportOva) {
         this.exportOva = exportOva;
      }
   }
}
