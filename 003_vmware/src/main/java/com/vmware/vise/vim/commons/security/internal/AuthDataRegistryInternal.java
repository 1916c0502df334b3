package com.vmware.vise.vim.commons.security.internal;

import com.vmware.vise.vim.commons.security.AuthData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The credentials the user gave for servers, by the server's URL.
 */
public class AuthDataRegistryInternal {
   private final Map<String, AuthData> _authData = new ConcurrentHashMap<String, AuthData>();

   public void put(String serverUrl, AuthData authData) {
      _authData.put(serverUrl, authData);
   }

   /**
    * @return the credentials of the server, null when the user gave none
    */
   public AuthData get(String serverUrl) {
      return _authData.get(serverUrl);
   }
}
