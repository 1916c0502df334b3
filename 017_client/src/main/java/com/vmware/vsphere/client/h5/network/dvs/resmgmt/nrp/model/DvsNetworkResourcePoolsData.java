package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the Network resource pools page
 */
@Dto
public class DvsNetworkResourcePoolsData {
      /**
       * Groups the meter and overview parts so the page gets both in one object.
       */
      public DvsNetworkResourcePoolsMeterData meterData;
      public DvsNetworkResourcePoolsOverviewData overviewData;
}
