// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Called back by the web SSO client with the outcome of a login. */
public interface LogonProcessor {
   void authenticationSuccess(Message message, HttpServletRequest request, HttpServletResponse response);

   void authenticationError(Message message, HttpServletRequest request, HttpServletResponse response);

   void internalError(Exception error, HttpServletRequest request, HttpServletResponse response);
}
