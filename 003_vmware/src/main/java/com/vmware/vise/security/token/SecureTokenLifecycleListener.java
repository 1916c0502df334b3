package com.vmware.vise.security.token;

/**
 * Told when a session token of an API client is dropped because its client
 * session ended.
 */
public interface SecureTokenLifecycleListener {

   void onTokenRemoved(String token, String clientId);
}
