// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

public class OvfMessage {
   public static class Category {
      public static class INPUT {
      }
      public static class SERVER {
      }
      public static class VALIDATION {
      }
   }
}
