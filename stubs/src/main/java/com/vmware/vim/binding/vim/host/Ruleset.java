// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class Ruleset {
   public static class IpList {
   }
   public static class IpNetwork {
   }
   public interface Rule {
      public enum Direction {
         inbound, outbound;
      }
      public enum Protocol {
         ptp, tcp, udp;
      }
   }
   public static class RulesetSpec {
   }
}
