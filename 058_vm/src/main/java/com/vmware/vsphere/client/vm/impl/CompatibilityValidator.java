package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.util.CompatibilityCheck;

/**
 * The validator validate the compatibility of vmCloneSpec depending on its
 * compatibilityCheck type.
 */
public interface CompatibilityValidator {

   /**
    * Validates inventory targets for compatibility with VmCloneSpec
    * 
    * @param vm
    *           VirtualMachine moref
    * @param compatibilityCheck
    *           check enum to be performed
    * @return Compatibility result
    * @throws Exception
    *            during validation
    */
   public CompatibilityResult validate(ManagedObjectReference vm,
         CompatibilityCheck compatibilityCheck) throws Exception;
}
