package com.vmware.vise.usersession;

/**
 * Gives the session of the current user.
 */
public interface UserSessionService {

   /**
    * @return the session of the user of the current request, null when the user
    *       is not logged in
    */
   UserSession getUserSession();
}
