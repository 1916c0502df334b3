// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The managed object a reference names does not exist (any more). */
@wsdlName("ManagedObjectNotFound")
public class ManagedObjectNotFound extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      super("The object " + obj + " has already been deleted or has not been completely created");
      this.obj = obj;
   }
}
