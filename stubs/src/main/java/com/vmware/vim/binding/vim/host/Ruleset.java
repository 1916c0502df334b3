// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class Ruleset extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String label;
   public boolean enabled;
   public String service;
   public Ruleset.Rule[] rule;
   public Ruleset.IpList allowedHosts;

   /**
    * Only key and allowedHosts get getters here and no field gets a setter, unlike the library
    * class, which has both for every property.
    */
   public String getKey() {
      return key;
   }

   public Ruleset.IpList getAllowedHosts() {
      return allowedHosts;
   }

   public static class IpList extends DataObject {
      private static final long serialVersionUID = 1L;

      public String[] ipAddress;
      public Ruleset.IpNetwork[] ipNetwork;
      public boolean allIp;
   }

   public static class IpNetwork extends DataObject {
      private static final long serialVersionUID = 1L;

      public String network;
      public int prefixLength;

      public IpNetwork() {
      }

      public IpNetwork(String network, int prefixLength) {
         this.network = network;
         this.prefixLength = prefixLength;
      }
   }

   public static class Rule extends DataObject {
      private static final long serialVersionUID = 1L;

      public int port;
      public Integer endPort;
      public Ruleset.Rule.Direction direction;
      public String protocol;

      public enum Direction {
         inbound, outbound;
      }

      public enum Protocol {
         ptp, tcp, udp;
      }
   }

   public static class RulesetSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public Ruleset.IpList allowedHosts;

      public RulesetSpec() {
      }

      public RulesetSpec(Ruleset.IpList allowedHosts) {
         this.allowedHosts = allowedHosts;
      }
   }
}
