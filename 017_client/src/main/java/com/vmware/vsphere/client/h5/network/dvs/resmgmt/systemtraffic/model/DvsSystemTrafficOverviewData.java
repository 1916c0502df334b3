/*
 * Holds whether network resource management is enabled and its version, plus physical NIC counts
 * and the minimum NIC speed, for the overview.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the System traffic overview
 */
@Dto
public class DvsSystemTrafficOverviewData {
   public Boolean niocEnabled;
   public Integer niocVersion;

   public Integer numPnics;
   public Integer excludedPnics;
   public Integer minPnicSpeed;
}
