/*
 * Data object that carries a client error report: its message, stack trace, event history, URL,
 * version and build number, all as public fields.
 */
package com.vmware.vsphere.client.clientError;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

@data
@creates("ClientError")
public class ErrorSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String message;   
   public String stackTrace;
   public String eventHistory;   
   public String url;
   public String version;
   public int build;  
}
