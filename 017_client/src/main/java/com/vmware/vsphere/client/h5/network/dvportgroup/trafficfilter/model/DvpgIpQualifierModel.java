/*
 * Groups the IP-level match of a rule: source and destination address, protocol, and source and
 * destination port. enableIpQualifier starts false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgIpQualifierModel {
   public DvpgIpAddressModel sourceIpAddress;
   public DvpgIpAddressModel destinationIpAddress;
   public DvpgProtocolModel protocol;
   public DvpgPortModel sourcePort;
   public DvpgPortModel destinationPort;
   public boolean enableIpQualifier = false;
}
