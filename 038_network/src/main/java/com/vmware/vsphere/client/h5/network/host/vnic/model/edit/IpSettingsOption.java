/*
 * Three ways an IPv4 address can be set, with unset as its own value.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

enum IpSettingsOption {
   unset,
   dhcp,
   staticIp
}
