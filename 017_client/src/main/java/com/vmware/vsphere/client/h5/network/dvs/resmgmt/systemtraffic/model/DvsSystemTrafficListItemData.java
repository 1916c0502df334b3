package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for a row in the System Traffic list
 */
@Dto
public class DvsSystemTrafficListItemData {
   public String key;

   public String sharesLevel;
   public Integer sharesValue;

   /**
    * reservation and limit are boxed Longs, so either may be null.
    */
   public Long reservation;
   public Long limit;
}
