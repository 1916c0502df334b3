package com.vmware.vise.vim.cloudvm;

/**
 * A firewall rule of the appliance for the addresses of a network.
 */
public class FirewallAddressRule {
   /**
    * What the rule does with the traffic.
    */
   public enum FirewallRulePolicy {
      ALLOW, DENY
   }

   public String address;
   public int prefix;
   /** The interface; null for all. */
   public String nic;
   public FirewallRulePolicy policy;
   /** The position among the rules. */
   public int order;
}
