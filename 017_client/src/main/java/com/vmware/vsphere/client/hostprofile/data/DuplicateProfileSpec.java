/*
 * Request to duplicate a host profile, giving a new name and description, config info, a reference
 * host and a profile reference.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DuplicateProfileSpec {
    public String profileName;
    public String profileDescription;
    public HostProfile.ConfigInfo configInfo;
    public ManagedObjectReference referenceHost;
    public ManagedObjectReference profileRef;
}
