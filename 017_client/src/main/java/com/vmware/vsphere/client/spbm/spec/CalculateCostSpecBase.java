/*
 * Abstract base that shares a storage container and a profile ID with the cost spec subclasses,
 * which add their own size or path fields.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public abstract class CalculateCostSpecBase {
   public ManagedObjectReference storageContainer;
   public ProfileId profileId;
}
