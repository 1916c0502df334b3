/*
 * Request holder pairing one target reference with the entity references to validate against it.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class MigrateOrMoveValidationSpec {
   public ManagedObjectReference target;

   public ManagedObjectReference[] entities;
}
