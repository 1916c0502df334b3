// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodFault;

public class TaskInfo extends DataObject {
   public String state;
   public Object result;
   public MethodFault error;
}
