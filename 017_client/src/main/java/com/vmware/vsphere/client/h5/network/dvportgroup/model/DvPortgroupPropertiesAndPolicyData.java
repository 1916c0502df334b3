/*
 * Plain holder pairing a portgroup's properties with its host port policy and an uplink flag.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vsphere.client.dvpg.api.DvPortgroupProperties;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;

public class DvPortgroupPropertiesAndPolicyData {
   public DvPortgroupProperties properties;
   public HostNetworkDetailsData.PortPolicy policy;
   public boolean isUplink;
}
