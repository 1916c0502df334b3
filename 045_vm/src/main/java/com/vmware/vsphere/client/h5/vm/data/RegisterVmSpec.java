/*
 * Describes a VM registration request: the destination folder and target references, the VM name
 * and path, and whether it is a template.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class RegisterVmSpec {
   /**
    * Class version
    */
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference folderRef;
   public ManagedObjectReference targetRef;
   public String vmName;
   public String vmPath;
   public boolean isVmTemplate;
}
