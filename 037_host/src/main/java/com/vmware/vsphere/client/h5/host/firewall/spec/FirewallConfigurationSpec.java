package com.vmware.vsphere.client.h5.host.firewall.spec;

import java.util.Map;

/**
 * Contains fields to control different settings on the firewall.
 */
public class FirewallConfigurationSpec {

   /** Map storing Boolean values which is proxy for the state (enabled/disabled) of each ruleset */
   public Map<String, Boolean> rulesetToEnabledState;

   /** Ip specs for each ruleset network */
   public Map<String, IpNetworkConfigurationSpec> ipNetworkConfigurationSpec;

}
