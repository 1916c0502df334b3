// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.downloadsession;

public class FileTypes {
   public static class Info {
   }
   public static class PrepareStatus {
      public static class PREPARED {
      }
   }
}
