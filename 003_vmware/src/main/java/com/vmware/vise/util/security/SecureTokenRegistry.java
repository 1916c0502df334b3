package com.vmware.vise.util.security;

/**
 * Maps the session tokens of API clients to their client ids.
 */
public interface SecureTokenRegistry {
   /**
    * @return the client id of the session token, null when it is unknown
    */
   String fetchSessionByToken(String sessionToken);
}
