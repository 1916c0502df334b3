// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server.common;

/** A request received by the server: its session cookie. */
public class Request {

   private final String sessionCookie;
   private final String sessionCookiePath;

   public Request(String sessionCookie, String sessionCookiePath) {
      this.sessionCookie = sessionCookie;
      this.sessionCookiePath = sessionCookiePath;
   }

   public String getSessionCookie() {
      return sessionCookie;
   }

   public String getSessionCookiePath() {
      return sessionCookiePath;
   }
}
