// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.common;

/** The response to a request: the session cookie it sets. */
public class Response {

   private String sessionCookie;
   private String sessionCookiePath;

   public void setSessionCookie(String sessionCookie) {
      this.sessionCookie = sessionCookie;
   }

   public void setSessionCookiePath(String sessionCookiePath) {
      this.sessionCookiePath = sessionCookiePath;
   }
}
