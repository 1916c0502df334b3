// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

/** Credentials of a user name and password. */
public class UserPassSecurityContext implements ExecutionContext.SecurityContext {
   public static final String USER_KEY = "userName";
   public static final String PASSWORD_KEY = "password";

   private final String userName;
   private final char[] password;

   public UserPassSecurityContext(String userName, char[] password) {
      this.userName = userName;
      this.password = password;
   }

   public String getUser() {
      return userName;
   }

   public char[] getPassword() {
      return password;
   }

   @Override
   public Object getProperty(String key) {
      return USER_KEY.equals(key) ? userName : PASSWORD_KEY.equals(key) ? password : null;
   }
}
