// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

public class LocalLibraryTypes {
   public static class DestinationSpec {
      public static class Builder {
      }
   }
}
