/*
 * Holds the IP choices for new adapters: IPv4 with DHCP on by default, IPv6 and its modes off, and
 * a default-gateway mode for each IP version.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * The DataObject represents all the IP Settings model data for the Add Vnics Wizard
 *
 */
@Dto
public class DvpgVnicsIpSettingsModel {

   public boolean ipv4Enabled = true;
   public boolean dhcpEnabled = true;

   public boolean ipv6Enabled = false;
   public boolean staticIpv6Enabled = false;
   public boolean autoConfigurationEnabled = false;
   public boolean dhcpV6Enabled = false;

   public final static String NET_STACK = "netStack";

   public final static String DO_NOT_CONFIG = "doNotConfig";
   public final static String MANUALLY = "manually";

   /**
    * Starts as DO_NOT_CONFIG; the address in defaultGateway starts null.
    */
   public String defaultGatewayType = DO_NOT_CONFIG;
   public String defaultGateway;

   /**
    * IPv6 counterpart of the pair above, with the same defaults.
    */
   public String ipV6DefaultGatewayType = DO_NOT_CONFIG;
   public String ipV6DefaultGateway;
}
