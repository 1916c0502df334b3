// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hvc;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class LinksTypes {

   /**
    * Compared by identity here, while generated vAPI structures compare their fields.
    */
   public static class Summary implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String link;
      private String displayName;

      public String getLink() {
         return link;
      }

      public void setLink(String link) {
         this.link = link;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }
   }
}
