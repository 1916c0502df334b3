package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Wrapper for {@link DvsImportInfoSpec} object.
 */
@Dto
public class DvsImportInfoWrapperSpec {
   public DvsImportInfoSpec dvsImportInfoSpec;
   public String error;
}
