/*
 * Wraps port group import data together with an error message string.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgImportInfoWrapperSpec {
   public DvsImportPortgroupWrapperSpec dvsImportPortgroupWrapperSpec;
   public String error;
}
