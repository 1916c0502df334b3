/*
 * DTO holding a source profile reference and its config info, a reference host, and a profile name
 * and description, with no checks of its own.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DuplicateHostProfileSpec {
   public ManagedObjectReference profileRef;
   public HostProfile.ConfigInfo configInfo;
   public ManagedObjectReference referenceHost;
   public String profileName;
   public String profileDescription;
}
