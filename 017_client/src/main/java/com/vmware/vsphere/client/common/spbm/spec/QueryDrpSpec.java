package com.vmware.vsphere.client.common.spbm.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Class used as specification when requesting Datastore Recommendation information from SPBM
 */
@Dto
public class QueryDrpSpec {
   public ManagedObjectReference[] datastores;
}
