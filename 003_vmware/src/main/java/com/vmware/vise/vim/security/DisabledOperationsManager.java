package com.vmware.vise.vim.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

/**
 * The operations the manager servers have disabled on their objects (e.g.
 * while an object is managed by a solution).
 */
public interface DisabledOperationsManager {
   /**
    * Gets ready to serve.
    */
   void initialize();

   /**
    * @return whether none of the operations is disabled on any of the objects
    */
   boolean checkDisabledOperations(ManagedObjectReference[] objectRefs, String[] operations)
         throws Exception;

   /**
    * @return the disabled operations (String[]) of each object
    */
   PropertyValue[] getDisabledOperations(ManagedObjectReference[] objectRefs) throws Exception;
}
