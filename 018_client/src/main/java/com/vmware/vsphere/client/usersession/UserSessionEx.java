/*
 * Adds client identity to the base user session: linked server info, a client reference, a hashed
 * client id and SSO group names, plus session-data key names.
 */
package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;

public class UserSessionEx extends UserSession {
   
   public static final String SERVER_INFO = "SERVER_INFO";
   /**
    * UserSessionServiceImpl reads the logged-in user name from session data under this key.
    */
   public static final String USER_NAME = "USER_NAME";
   
   public ServerInfo[][] linkedServersInfo = null;
   public Object clientRef = null;
   public String hashedClientId = null;
   public String[] groups = null;
}
