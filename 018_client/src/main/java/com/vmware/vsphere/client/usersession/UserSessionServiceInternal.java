package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.UserSessionService;

/**
 * Adds a blocking session start and a keep-alive call to UserSessionService.
 */
public interface UserSessionServiceInternal extends UserSessionService {


   /**
    * Waits for the user session initialization and returns its
    * UserSession object or relevant fault. 
    */
   SessionStartResult initSession();
   
   /**
    * Pings user session.
    */
   void sessionPing();

}
