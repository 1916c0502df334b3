/*
 * Wrapper that carries the rows of the resource pool VM list.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsNetworkResourcePoolVmsListData {
   public DvsNetworkResourcePoolVmsListItemData[] listItems;
}
