/*
 * Data object carrying a pool id, a name, a datacenter and network references; ipPoolId is boxed,
 * so it can be left null.
 */
package com.vmware.vsphere.client.h5.network.ippools.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateNameAndNetworksSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public Integer ipPoolId;
   public String name;
   public ManagedObjectReference datacenterRef;
   public ManagedObjectReference[] networkRefs;
}
