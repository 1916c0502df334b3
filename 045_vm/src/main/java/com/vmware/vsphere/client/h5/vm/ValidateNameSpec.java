/*
 * Name-validation request holding a name plus folder and datacenter references as public fields of
 * a serializable data object.
 */
package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ValidateNameSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   public String name;
   public ManagedObjectReference folderRef;
   public ManagedObjectReference datacenterRef;
}
