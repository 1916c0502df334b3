/*
 * DTO holding a single distributed switch name.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ManagePortgroupsWizardModel {
   public String dvsName;
}
