/*
 * Wrapper that carries the rows of the network resource pool port group list as one array.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for get PortGroupList operation.
 */
@Dto
public class DvsNetworkResourcePoolPortgroupsListData {
   public DvsNetworkResourcePoolPortgroupsListItemData[] listItems;
}
