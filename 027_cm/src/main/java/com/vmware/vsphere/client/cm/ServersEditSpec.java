package com.vmware.vsphere.client.cm;

/**
 * Container for all kinds of editable server settings.
 */
public class ServersEditSpec {
   /**
   * Editable server access settings.
   */
   public ServerEditAccessSpec accessSpec;

   /**
   * Editable server networking settings.
   */
   public ServerEditNetworkingSpec netSpec;

   /**
   * Editable server firewall settings.
   */
   public ServerEditFirewallSpec firewallSpec;
}
