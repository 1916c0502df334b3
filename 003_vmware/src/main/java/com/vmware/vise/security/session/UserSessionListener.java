package com.vmware.vise.security.session;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

/**
 * Told when a user session starts (after a successful login) and when it ends
 * (logout or expiry of the HTTP session).
 */
public interface UserSessionListener {

   /**
    * The user logged in; the session holds what the authentication handlers
    * stored. An exception is kept among the session's initialization errors.
    */
   void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception;

   /**
    * The user's session ended.
    */
   void sessionEnded(HttpSessionEvent event) throws Exception;
}
