/*
 * Declares a one-method contract that checks a managed object target against a compatibility check
 * and returns the result.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.util.CompatibilityCheck;

public interface CompatibilityValidator {

   /**
    * Declared to throw any Exception, so callers must handle failures.
    */
   CompatibilityResult validate(ManagedObjectReference target, CompatibilityCheck targetResourceCheck)
         throws Exception;

}
