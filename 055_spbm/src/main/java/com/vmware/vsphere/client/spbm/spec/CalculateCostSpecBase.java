/*
 * Abstract data object holding a storage container reference and a profile id, inherited by
 * subclasses that add request-specific fields such as a size.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.data;

@data
@Dto
public abstract class CalculateCostSpecBase extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public ManagedObjectReference storageContainer;
   public ProfileId profileId;
}
