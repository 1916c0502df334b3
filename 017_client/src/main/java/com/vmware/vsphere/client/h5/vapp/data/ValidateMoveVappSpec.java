/*
 * Holds an array of managed object references, the entities sent for move validation.
 */
package com.vmware.vsphere.client.h5.vapp.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateMoveVappSpec {
   public ManagedObjectReference[] entities;
}
