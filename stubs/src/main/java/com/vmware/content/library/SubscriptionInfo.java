// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;
import java.net.URI;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** What a subscribed library subscribes to, and how. */
public class SubscriptionInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private URI subscriptionUrl;
   private Boolean onDemand;
   private Boolean automaticSyncEnabled;
   private String sslThumbprint;
   private AuthenticationMethod authenticationMethod;
   private String userName;
   private char[] password;

   public URI getSubscriptionUrl() {
      return subscriptionUrl;
   }

   public void setSubscriptionUrl(URI subscriptionUrl) {
      this.subscriptionUrl = subscriptionUrl;
   }

   public Boolean getOnDemand() {
      return onDemand;
   }

   public void setOnDemand(Boolean onDemand) {
      this.onDemand = onDemand;
   }

   public Boolean getAutomaticSyncEnabled() {
      return automaticSyncEnabled;
   }

   public void setAutomaticSyncEnabled(Boolean automaticSyncEnabled) {
      this.automaticSyncEnabled = automaticSyncEnabled;
   }

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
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

   /**
    * Unlike the library's generated binding, which also gives getEnumValue() and a Values enum
    * ending in _UNKNOWN, this stub has only the two constants and valueOf.
    */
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
