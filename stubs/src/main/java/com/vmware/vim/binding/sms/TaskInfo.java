// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.DataObject;

public class TaskInfo extends DataObject {
   public String state;
   public Object result;
   public Exception error;
}
