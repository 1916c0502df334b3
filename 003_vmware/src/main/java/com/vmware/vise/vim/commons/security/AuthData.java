package com.vmware.vise.vim.commons.security;

/**
 * The credentials the user gave for a server.
 */
public class AuthData {
   private final String _userName;
   private final String _password;

   public AuthData(String userName, String password) {
      _userName = userName;
      _password = password;
   }

   public String getUserName() {
      return _userName;
   }

   public String getPassword() {
      return _password;
   }
}
