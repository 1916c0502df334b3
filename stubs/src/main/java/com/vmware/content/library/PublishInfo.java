// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** How a local library is published. */
public class PublishInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * This stub keeps no publish URL or JSON-persistence flag, while the binding's PublishInfo has
    * fields for both.
    */
   private Boolean published;
   private AuthenticationMethod authenticationMethod;
   private String userName;
   private char[] password;
   private char[] currentPassword;

   public Boolean getPublished() {
      return published;
   }

   public void setPublished(Boolean published) {
      this.published = published;
   }

   public AuthenticationMethod getAuthenticationMethod() {
      return authenticationMethod;
   }

   public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public char[] getPassword() {
      return password;
   }

   public void setPassword(char[] password) {
      this.password = password;
   }

   public char[] getCurrentPassword() {
      return currentPassword;
   }

   public void setCurrentPassword(char[] currentPassword) {
      this.currentPassword = currentPassword;
   }

   public static final class AuthenticationMethod extends ApiEnumeration<AuthenticationMethod> {
      private static final long serialVersionUID = 1L;

      public static final AuthenticationMethod NONE = new AuthenticationMethod("NONE");
      public static final AuthenticationMethod BASIC = new AuthenticationMethod("BASIC");

      private static final AuthenticationMethod[] VALUES = { NONE, BASIC };

      private AuthenticationMethod(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static AuthenticationMethod valueOf(String name) {
         for (AuthenticationMethod v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new AuthenticationMethod(name);
      }
   }
}
