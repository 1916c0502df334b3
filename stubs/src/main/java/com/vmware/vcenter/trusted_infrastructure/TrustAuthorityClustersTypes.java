// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.trusted_infrastructure;

public class TrustAuthorityClustersTypes {
   public static class Info {
   }
   public static class State {
      public static class ENABLE {
      }
   }
}
