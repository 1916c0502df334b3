/*
 * DTO that wraps the array of per-uplink health check detail rows.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsHealthCheckDetailsData {
   
   public DvsHealthCheckDetailsItemData[] detailsItemsData;
   
}
