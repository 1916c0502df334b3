// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;

/** An OAuth2 token request for an authorization code. */
public class Oauth2AuthTokenRequestParams {
   private final String baseUrl;
   private final String clientId;
   private final String clientSecret;
   private final String grantType;
   private final String authorizationCode;
   private final String redirectUri;
   private final String state;
   private final MediaType mediaType;
   private final Map<String, List<String>> extraQueryParams;

   private Oauth2AuthTokenRequestParams(Oauth2AuthTokenRequestParamsBuilder b) {
      this.baseUrl = b.baseUrl;
      this.clientId = b.clientId;
      this.clientSecret = b.clientSecret;
      this.grantType = b.grantType;
      this.authorizationCode = b.authorizationCode;
      this.redirectUri = b.redirectUri;
      this.state = b.state;
      this.mediaType = b.mediaType;
      this.extraQueryParams = b.extraQueryParams;
   }

   public static Oauth2AuthTokenRequestParamsBuilder builder() {
      return new Oauth2AuthTokenRequestParamsBuilder();
   }

   public String getBaseUrl() {
      return baseUrl;
   }

   public String getClientId() {
      return clientId;
   }

   public String getClientSecret() {
      return clientSecret;
   }

   public String getGrantType() {
      return grantType;
   }

   public String getAuthorizationCode() {
      return authorizationCode;
   }

   public String getRedirectUri() {
      return redirectUri;
   }

   public String getState() {
      return state;
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public Map<String, List<String>> getExtraQueryParams() {
      return extraQueryParams;
   }

   public static class Oauth2AuthTokenRequestParamsBuilder {
      private String baseUrl;
      private String clientId;
      private String clientSecret;
      private String grantType;
      private String authorizationCode;
      private String redirectUri;
      private String state;
      private MediaType mediaType = MediaType.APPLICATION_FORM_URLENCODED;
      private Map<String, List<String>> extraQueryParams = Collections.emptyMap();

      public Oauth2AuthTokenRequestParamsBuilder baseUrl(String baseUrl) {
         this.baseUrl = baseUrl;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder clientId(String clientId) {
         this.clientId = clientId;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder clientSecret(String clientSecret) {
         this.clientSecret = clientSecret;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder grantType(String grantType) {
         this.grantType = grantType;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder authorizationCode(String authorizationCode) {
         this.authorizationCode = authorizationCode;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder redirectUri(String redirectUri) {
         this.redirectUri = redirectUri;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder state(String state) {
         this.state = state;
         return this;
      }

      public Oauth2AuthTokenRequestParamsBuilder mediaType(MediaType mediaType) {
         this.mediaType = mediaType;
         return this;
      }

      public Oauth2AuthTokenRequestParams build() {
         return new Oauth2AuthTokenRequestParams(this);
      }
   }
}
