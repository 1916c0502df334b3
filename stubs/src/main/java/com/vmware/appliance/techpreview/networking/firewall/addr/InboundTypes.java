// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking.firewall.addr;

public class InboundTypes {
   public static class FirewallAddressRule {
   }
   public enum FirewallRulePolicy {
      allow, deny;
   }
}
