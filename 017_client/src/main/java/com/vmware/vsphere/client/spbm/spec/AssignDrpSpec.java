/*
 * Pairs one default profile ID with an array of datastore references in a single request.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class AssignDrpSpec {
   public ProfileId defaultProfile;
   public ManagedObjectReference[] datastores;
}
