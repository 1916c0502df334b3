package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the Network resource pools list
 */
@Dto
public class DvsNetworkResourcePoolsListData {
   /**
    * Each element is one row of the network resource pools list.
    */
   public DvsNetworkResourcePoolsListItemData[] listItems;
}
