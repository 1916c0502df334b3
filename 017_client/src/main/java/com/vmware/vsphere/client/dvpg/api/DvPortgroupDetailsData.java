package com.vmware.vsphere.client.dvpg.api;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data Holder class for DV Portgroup summary. Contains all properties and policies which are shown in the DV Portgroup summary page.
 * @see DvPortgroupProperties
 * @see HostNetworkDetailsData.PortPolicy
 */
@Dto
public class DvPortgroupDetailsData {

   public DvPortgroupProperties properties;

   public HostNetworkDetailsData.PortPolicy policies;
}
