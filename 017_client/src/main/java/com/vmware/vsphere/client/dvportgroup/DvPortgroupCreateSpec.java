/*
 * Carries the data for creating a distributed port group: the target switch reference and the port
 * group configuration spec.
 */
package com.vmware.vsphere.client.dvportgroup;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Wrapper class that contains MORef and configSpec.
 */
@Dto
public class DvPortgroupCreateSpec {
   public ManagedObjectReference switchRef;
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}
