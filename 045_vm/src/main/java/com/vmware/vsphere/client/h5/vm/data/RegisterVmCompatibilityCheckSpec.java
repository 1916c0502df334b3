/*
 * Input for a VM registration compatibility check: the target and datastore references, plus
 * whether the item is a template.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RegisterVmCompatibilityCheckSpec {
   /**
    * Class version
    */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference targetRef;
   public ManagedObjectReference datastoreRef;
   public boolean isTemplate;
}
