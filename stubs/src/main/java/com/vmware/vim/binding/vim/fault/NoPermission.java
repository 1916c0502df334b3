// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("NoPermission")
public class NoPermission extends MethodFault {
   public ManagedObjectReference object;
   public String privilegeId;
   public ManagedObjectReference getObject() {
      return object;
   }
   public String getPrivilegeId() {
      return privilegeId;
   }
}
