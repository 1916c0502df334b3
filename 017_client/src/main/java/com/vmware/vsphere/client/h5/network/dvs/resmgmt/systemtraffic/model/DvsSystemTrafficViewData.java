/*
 * Groups the list, overview and meter models that together make up the system traffic page.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the System Traffic page
 */
@Dto
public class DvsSystemTrafficViewData {
   public DvsSystemTrafficListData listData;
   public DvsSystemTrafficOverviewData overviewData;
   public DvsSystemTrafficMeterData meterData;
}
