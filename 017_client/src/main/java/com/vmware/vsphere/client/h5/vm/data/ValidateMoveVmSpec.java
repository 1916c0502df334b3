/*
 * Holds the entity references submitted for move validation.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateMoveVmSpec {
   public ManagedObjectReference[] entities;
}
