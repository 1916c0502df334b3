/*
 * One static IPv6 address row, with the prefix length kept as a string.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class Ipv6ListItem {

   public String address;

   public String prefixLength;
}
