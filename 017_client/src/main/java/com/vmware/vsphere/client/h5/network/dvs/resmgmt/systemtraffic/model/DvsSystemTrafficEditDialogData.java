/*
 * Holds one system traffic entry's shares, reservation and limit for the edit dialog, along with
 * bandwidth figures, the switch config version and the switch version.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the System Traffic Edit Dialog
 */
@Dto
public class DvsSystemTrafficEditDialogData {

   public String configVersion;
   public String key;

   public String sharesLevel;
   public Integer sharesValue;

   public Integer availableBandwidth;
   public Integer minLinkSpeed;

   public Long reservation;
   public Long limit;

   public String dvsVersion;
}
