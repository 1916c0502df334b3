/*
 * Request carrier listing, as strings, the VMs whose migration flow is validated.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmMigrationFlowValidationSpec {
   public String[] vms;
}
