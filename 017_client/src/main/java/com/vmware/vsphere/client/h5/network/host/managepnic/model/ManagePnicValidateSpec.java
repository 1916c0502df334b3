/*
 * Carries the name of the standard switch sent for validation.
 */
package com.vmware.vsphere.client.h5.network.host.managepnic.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ManagePnicValidateSpec {
   public String vSwitchName;
}
