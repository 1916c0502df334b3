package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * The DataObject provides certain netstack and user-specified IPv4 and IPv6
 * default gateways on certain host
 *
 */
@Dto
public class DvpgHostNetStackGatewayModel {
   public DvpgHostInfoModel hostInfo;
   /**
    * Boxed Boolean, so it can be null as well as true or false.
    */
   public Boolean isMultiNetStackInstanceSupported;
   public String ipv4GatewayAddress;
   public String ipv6GatewayAddress;
}
