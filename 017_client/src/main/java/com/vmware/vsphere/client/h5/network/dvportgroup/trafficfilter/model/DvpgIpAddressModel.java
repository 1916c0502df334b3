/*
 * Describes an IP address match by an int operation code plus address, prefix length and address
 * type, all held as strings.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgIpAddressModel {
   public int operation;
   public String ipAddress;
   public String prefixLength;

   public String ipAddressType;
}
