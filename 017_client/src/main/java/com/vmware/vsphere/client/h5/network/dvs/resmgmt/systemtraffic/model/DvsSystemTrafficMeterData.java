package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for the meter that show the System traffic resources overview
 */
@Dto
public class DvsSystemTrafficMeterData {
   public Integer capacity;
   /**
    * All values are Integers, so arithmetic on large ones can overflow int.
    */
   public Integer ratio;
   public Integer reserved;
   public Integer available;
}
