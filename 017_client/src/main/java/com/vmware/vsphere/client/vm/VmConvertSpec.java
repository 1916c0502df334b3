package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * VMTemplate toVm task parameters.
 * placementSpecification:
 *     - pool - reference to the resource pool where the VM should be created
 *     - host - if the resource pool belongs to clustered compute - selected host
 */
@Dto
public class VmConvertSpec {

   /**
    * pool is required; host is needed only when the pool belongs to clustered compute.
    */
   public ManagedObjectReference pool;
   /* Optional props: */
   public @optional ManagedObjectReference host;

}
