/*
 * Request to copy settings from one wrapped profile into the listed target host profiles.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class CopyHostProfileSettingsSpec {
    public ProfileWrapper profileWrapper;
    public ManagedObjectReference[] targetHostProfilesRefs;
}
