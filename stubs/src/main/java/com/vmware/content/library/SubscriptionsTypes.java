// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

public class SubscriptionsTypes {
   public static class CreateSpec {
   }
   public static class CreateSpecSubscribedLibrary {
   }
   public static class UpdateSpec {
   }
   public static class UpdateSpecPlacement {
   }
}
