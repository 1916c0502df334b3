/*
 * Request holder with folder and target references, a VM name, a VM path and a template flag.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RegisterVmSpec {
   public ManagedObjectReference folderRef;
   public ManagedObjectReference targetRef;
   public String vmName;
   public String vmPath;
   public boolean isVmTemplate;
}
