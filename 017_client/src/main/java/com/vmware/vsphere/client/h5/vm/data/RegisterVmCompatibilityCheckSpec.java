/*
 * Request holder with target and datastore references and a flag telling whether a template is
 * involved.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RegisterVmCompatibilityCheckSpec {
   public ManagedObjectReference targetRef;
   public ManagedObjectReference datastoreRef;
   public boolean isTemplate;
}
