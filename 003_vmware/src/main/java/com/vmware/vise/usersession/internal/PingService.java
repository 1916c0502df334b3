package com.vmware.vise.usersession.internal;

import com.vmware.vise.usersession.UserSession;

/**
 * A service that keeps the user's session alive on a back end: the user session
 * service pings every one registered in the service registry under this
 * interface's name when the UI pings the session.
 */
public interface PingService {

   /**
    * Pings the back end for the user's session.
    */
   void ping(UserSession userSession);
}
