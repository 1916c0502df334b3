package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;

/**
 * The apply specs generated for hosts, by host, with the faults met while generating them.
 */
public class HostApplyConfigSpecData {
   public Map<ManagedObjectReference, ProfileManager.ApplyHostConfigSpec> hostApplyConfigMap;
   public List<Exception> faults;
}
