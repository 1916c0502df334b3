// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

public class ChangesTypes {
   public static class Info {
      private String libraryItemId;
      private String version;
      private String vmTemplateId;

      public String getLibraryItemId() {
         return libraryItemId;
      }

      public String getVersion() {
         return version;
      }

      public String getVmTemplateId() {
         return vmTemplateId;
      }
   }
}
