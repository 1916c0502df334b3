package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;

/**
 * Server side model for changing the resource settings of VM Vnics.
 */
@Dto
public class DvsVmVnicResourceSettingsSpec {

   /**
    * These are the dialog fields without highSharesValue, maxReservation or the server messages.
    */
   public String sharesLevel;
   public Integer sharesValue;

   public Long reservation;
   public Long limit;

   public VmVnicSpec[] vnicSpecs;
}
