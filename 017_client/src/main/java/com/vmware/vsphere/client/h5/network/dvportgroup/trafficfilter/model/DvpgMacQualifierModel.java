/*
 * Groups the MAC-level match of a rule: VLAN operation and ID, source and destination MAC, and
 * protocol. enableMacQualifier starts false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgMacQualifierModel {
   public int vlanOperation;
   public String vlanId;
   public DvpgMacAddressModel sourceMacAddress;
   public DvpgMacAddressModel destinationMacAddress;
   public DvpgProtocolModel protocol;
   public boolean enableMacQualifier = false;
}
