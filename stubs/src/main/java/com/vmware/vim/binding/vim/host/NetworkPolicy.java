// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class NetworkPolicy {
   public static class NicFailureCriteria {
   }
   public static class NicOrderPolicy {
   }
   public static class NicTeamingPolicy {
   }
   public static class SecurityPolicy {
   }
   public static class TrafficShapingPolicy {
   }
}
