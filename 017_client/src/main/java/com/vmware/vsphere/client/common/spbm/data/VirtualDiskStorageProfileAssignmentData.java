/*
 * Links one virtual disk, by its ID, to its assigned storage profile, a restriction flag and a
 * compliance result that may be absent.
 */
package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

/*
 * Data holder class for virtual disks assigned storage profiles.
 */
@Dto
public class VirtualDiskStorageProfileAssignmentData {
   public String diskId;
   public Profile profile;
   @optional
   public ComplianceResult complianceResult;
   public Boolean isStorageProfileRestricted;
}
