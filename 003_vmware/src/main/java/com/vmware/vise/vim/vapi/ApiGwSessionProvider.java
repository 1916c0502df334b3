package com.vmware.vise.vim.vapi;

import com.vmware.vcenter.apigw.api.ApiGatewaySession;

/**
 * Gives a session of the API gateway to call vAPI services with.
 */
public interface ApiGwSessionProvider {
   /**
    * @return the session, logged in when there was none
    */
   ApiGatewaySession getOrCreateSession();
}
