/*
 * Immutable holder for the three values an identity-provider logout redirect needs: the logout
 * endpoint, the id token and the post-logout redirect URI. Instances are made through the nested
 * Builder, whose fields the constructor copies once, so later changes to the builder do not affect
 * an instance already built. toString hides the token.
 */
package com.vmware.vsphere.client.security.oauth2.common;

/**
 * Container class for logout params.
 */
public class Oauth2LogoutParams {

   private final String _logoutUrl;
   private final String _tokenId;
   private final String _postLogoutRedirectUri;

   /**
    * No validation is done, so any of the three fields may be null if the builder never set it.
    */
   public Oauth2LogoutParams(Builder builder) {
      _logoutUrl = builder.logoutUrl;
      _tokenId = builder.tokenId;
      _postLogoutRedirectUri = builder.postLogoutRedirectUri;
   }

   public String getLogoutUrl() {
      return _logoutUrl;
   }

   public String getTokenId() {
      return _tokenId;
   }

   public String getPostLogoutRedirectUri() {
      return _postLogoutRedirectUri;
   }

   /**
    * A null token prints as "null" and any non-null token as four asterisks, so logs still show
    * whether a token was present.
    */
   @Override
   public String toString() {
      // The id token is masked so it never ends up in logs
      String params = String.format("logout url: %s, postLogoutRedirectUri: %s, idToken: %s",
            _logoutUrl, _postLogoutRedirectUri, _tokenId != null ? "****" : null);
      return params;
   }

   /**
    * Utility Builder class to ensure immutable Oauth2LogoutParams instances
    */
   public static class Builder {
      public String logoutUrl;
      public String tokenId;
      public String postLogoutRedirectUri;

      public Builder setLogoutUrl(String logoutUrl) {
         this.logoutUrl = logoutUrl;
         return this;
      }

      public Builder setTokenId(String tokenId) {
         this.tokenId = tokenId;
         return this;
      }

      public Builder setPostLogoutRedirectUri(String postLogoutRedirectUri) {
         this.postLogoutRedirectUri = postLogoutRedirectUri;
         return this;
      }

      /**
       * Each call makes a new instance from the builder's current values, so one builder can be
       * reused.
       */
      public Oauth2LogoutParams build() {
         return new Oauth2LogoutParams(this);
      }
   }
}
