// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

/** Credentials of a session: its id. */
public class SessionSecurityContext implements ExecutionContext.SecurityContext {
   public static final String SESSION_ID_KEY = "sessionId";

   private final char[] sessionId;

   public SessionSecurityContext(char[] sessionId) {
      this.sessionId = sessionId;
   }

   public char[] getSessionId() {
      return sessionId;
   }

   @Override
   public Object getProperty(String key) {
      return SESSION_ID_KEY.equals(key) ? sessionId : null;
   }
}
