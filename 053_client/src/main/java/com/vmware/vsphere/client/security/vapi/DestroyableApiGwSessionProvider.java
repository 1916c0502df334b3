package com.vmware.vsphere.client.security.vapi;

import com.vmware.vise.vim.vapi.ApiGwSessionProvider;

/**
 *
 * A session provider for an API GW session such as for service principal,
 * solution user, etc.
 *
 */
public interface DestroyableApiGwSessionProvider extends ApiGwSessionProvider {

   /**
    * Check validity of the session.
    *
    * @return true if the session is active on API GW server.
    */
   boolean isSessionActive();

   /**
    * Destroys the session for the given user and logs it out of API GW server.
    */
   void destroySession();
}
