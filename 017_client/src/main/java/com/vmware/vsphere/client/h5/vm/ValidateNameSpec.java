/*
 * Request holder giving a name to check together with folder and datacenter references.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateNameSpec {
   public String name;
   public ManagedObjectReference folderRef;
   public ManagedObjectReference datacenterRef;
}
