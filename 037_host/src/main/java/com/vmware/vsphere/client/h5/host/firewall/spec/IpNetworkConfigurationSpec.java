package com.vmware.vsphere.client.h5.host.firewall.spec;

import java.util.List;

/**
 * Class specifying which IP addresses a ruleset allows connections from.
 * If allIp is true, allow connections from any IP address.
 * If allIp is false, allow connections only from ipAddresses and ipNetworks.
 */
public class IpNetworkConfigurationSpec {

   /** Whether a given ruleset should be applied to all ip addresses */
   public Boolean allIp;

   /** List of IP address to be used when applying the security changes */
   public List<String> ipAddresses;

   /** List of IP network to be used when applying the security changes */
   public List<IpNetwork> ipNetworks;

}
