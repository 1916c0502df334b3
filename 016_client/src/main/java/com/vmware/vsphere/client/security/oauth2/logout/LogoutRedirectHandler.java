package com.vmware.vsphere.client.security.oauth2.logout;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The LogoutRedirect class represents Logout Redirection handler interface.
 */
public interface LogoutRedirectHandler {
   /**
    * Handles logout redirection to Identity Provider.
    *
    * @param request
    * @param response
    * @param logoutUrl
    * @param tokenId
    */
   public void handleRedirect(HttpServletRequest request, HttpServletResponse response, String logoutUrl, String tokenId) throws IOException;
}
