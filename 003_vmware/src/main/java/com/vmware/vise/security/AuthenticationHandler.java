package com.vmware.vise.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;

/**
 * One step of the login: the authentication provider calls every handler in
 * turn with the user's credentials, tells them when the login succeeded, and
 * calls them again at logout.
 */
public interface AuthenticationHandler {

   /**
    * Authenticates the user (principal and credentials of the authentication,
    * request parameters through its {@link WebAuthenticationDetails}) and keeps
    * what the session needs in it.
    *
    * @throws Exception when the user cannot be logged in
    */
   void authenticate(Authentication authentication) throws Exception;

   /**
    * Called once every handler has authenticated the user.
    */
   void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
         Authentication authentication);

   /**
    * Releases what the handler keeps for the session.
    */
   void logout(HttpSession session);
}
