/*
 * Request to diff a wrapped source profile against target host profiles; returnOnlyErrors asks for
 * errors alone.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class CopyHostProfileSettingsDiffSpec {
   public ProfileWrapper sourceProfileWrapper;
   public List<ManagedObjectReference> targetHostProfilesRefs;
   public boolean returnOnlyErrors;
}
