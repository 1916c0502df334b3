/*
 * Names and networks to validate within a datacenter. ipPoolId is a boxed Integer and so may be
 * null.
 */
package com.vmware.vsphere.client.h5.network.ippools.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateNameAndNetworksSpec {
   public ManagedObjectReference datacenterRef;
   public String name;
   public Integer ipPoolId;
   public ManagedObjectReference[] networkRefs;

}
