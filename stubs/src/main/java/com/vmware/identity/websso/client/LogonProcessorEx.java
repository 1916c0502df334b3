// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A logon processor that is also told the locale and distribution of the login. */
public interface LogonProcessorEx extends LogonProcessor {
   void authenticationSuccess(Message message, Locale locale, String distributionId, HttpServletRequest request,
         HttpServletResponse response);

   void authenticationError(Message message, Locale locale, String distributionId, HttpServletRequest request,
         HttpServletResponse response);

   void internalError(Exception error, Locale locale, String distributionId, HttpServletRequest request,
         HttpServletResponse response);
}
