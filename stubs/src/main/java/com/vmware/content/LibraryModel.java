// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

public class LibraryModel {
   public static class LibraryType {
      public static class LOCAL {
      }
      public static class SUBSCRIBED {
      }
   }
}
