package com.vmware.vsphere.client.h5.network.host.vnic.impl;

/**
 * Contains options for the ip settings configuration of the virtual nic.
 */
enum IpSettingsOption {
   /**
    * Declaration order fixes the ordinals, with unset first.
    */
   unset,
   dhcp,
   staticIp;
}
