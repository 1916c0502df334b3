/*
 * Pairs a profile property path with the parameter relation metadata that applies to it.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;

public class ProfilePropertyPathRelation {
   public ProfilePropertyPath profilePropertyPath;
   public ParameterMetadata.ParameterRelationMetadata parameterRelationMetadata;
}
