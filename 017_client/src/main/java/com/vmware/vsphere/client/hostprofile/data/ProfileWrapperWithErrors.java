/*
 * Bundles a profile wrapper tree with the ProfileUpdateFailed fault and the property path
 * relations that go with it.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;

import java.util.List;

public class ProfileWrapperWithErrors {
   public ProfileWrapper profileWrapper;
   public ProfileUpdateFailed profileUpdateFailed;
   public List<ProfilePropertyPathRelation> relations;
}
