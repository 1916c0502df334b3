/*
 * Links a compliance result to a storage profile and a nullable flag for whether that profile is
 * restricted.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.Profile;

public class ProfileComplianceResultData {
   public ComplianceResult complianceResult;
   public Profile storageProfile;
   public Boolean isStorageProfileRestricted;
}
