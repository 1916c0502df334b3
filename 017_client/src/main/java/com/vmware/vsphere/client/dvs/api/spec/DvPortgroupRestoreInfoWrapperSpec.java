package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

/**
 * Wrapper class that represents the complete DVPortgroup restore contract
 */
@Dto
public class DvPortgroupRestoreInfoWrapperSpec {

   // The restore info of the DVPortgroup
   public DvPortgroupRestoreInfoSpec dvPortgroupRestoreInfoSpec;

   // List of representation settings.
   public List<DvpgRestoreSectionRepresentationSpec> dvpgRestoreSectionRepresentationSpec;

   // Optional parameter, which may be initialized in case of error that happened while creating the Dto object.
   public String error;
}
