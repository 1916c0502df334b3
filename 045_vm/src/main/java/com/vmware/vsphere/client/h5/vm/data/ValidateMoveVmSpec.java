/*
 * Carries the array of entity references to validate for a move, as a subclass of the vmodl
 * DataObjectImpl base.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateMoveVmSpec extends DataObjectImpl {
   /**
    * Class serial version
    */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference[] entities;
}
