/*
 * DTO for editing one system traffic entry: its key, the switch config version, shares level and
 * value, reservation, limit, available bandwidth and minimum link speed.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSystemTrafficEditDialogData {
   public String configVersion;
   public String key;
   public String sharesLevel;
   public Integer sharesValue;
   public Long reservation;
   public Long limit;
   public Integer availableBandwidth;
   public Integer minLinkSpeed;
}
