package com.vmware.vsphere.client.h5.autodeploy.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Public fault type describing a connection failure.
 */
public class ConnectionFault extends MethodFault {
   /**
    * The message is handed to MethodFault; no cause is attached.
    */
   public ConnectionFault(String message) {
      super(message);
   }
}
