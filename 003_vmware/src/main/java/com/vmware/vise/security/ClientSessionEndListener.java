package com.vmware.vise.security;

/**
 * Told when the session of a client ends, to release what is kept for it.
 */
public interface ClientSessionEndListener {

   void sessionEnded(String clientId);
}
