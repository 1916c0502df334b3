/*
 * Result holder pairing an error string with a VM folder reference.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NameValidationResult {
   public String error;
   public ManagedObjectReference vmFolderRef;
}
