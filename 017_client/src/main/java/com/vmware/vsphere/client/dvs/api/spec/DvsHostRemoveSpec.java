package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Dvs host spec.
 */
@Dto
public class DvsHostRemoveSpec {
   /**
    * Array of host references
    */
   public ManagedObjectReference[] hosts;
}
