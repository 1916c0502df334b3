package com.vmware.vsphere.client.usersession;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.usersession.UserSession;

/**
 * Returned by initSession once the session initialization monitor has been released.
 */
public class SessionStartResult {

   //Used for initializing user session
   public UserSession userSession;

   // Array of errors that occurred during session initialization.
   // Could be null, if no error occurred
   public MethodFault[] errors;
}
