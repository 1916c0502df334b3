/*
 * Describes one route as strings for device, network, mask and gateway, with a nullable prefix
 * length.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetStackRouteTableEntry {
   public String deviceName;
   public String network;
   public String subnetMask;
   public String gateway;
   public Integer prefixLength;
}
