package com.vmware.vise.security.spring;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns the login details into the tokens of a remember-me cookie and back.
 */
public interface RememberMeHandler {

   WebAuthenticationDetails getAuthenticationDetails(HttpServletRequest request, String[] cookieTokens);

   String[] getCookieTokens(HttpServletRequest request, WebAuthenticationDetails details);
}
