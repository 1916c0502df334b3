/*
 * Holds the shares, reservation and limit values for the VM vNIC resource settings dialog, the
 * vNIC specs they apply to, and server error and warning text.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;

/**
 *  Model for Create/Edit Vm Vnic Resource Settings dialog
 */

@Dto
public class DvsVmVnicResourceSettingsDialogData {
   public String sharesLevel;
   public Integer sharesValue;
   public Integer highSharesValue;
   public Long reservation;
   public Integer maxReservation;
   public Long limit;
   public VmVnicSpec[] vnicSpecs;
   public String serverError;
   public String serverWarning;
}
