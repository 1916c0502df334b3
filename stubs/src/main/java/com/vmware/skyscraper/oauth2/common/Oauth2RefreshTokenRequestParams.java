// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;

/** An OAuth2 token request for a refresh token. */
public class Oauth2RefreshTokenRequestParams {
   private final String baseUrl;
   private final String clientId;
   private final String clientSecret;
   private final String grantType;
   private final String refreshToken;
   private final MediaType mediaType;
   private final long tokenExpiresAt;
   private final long refreshBefore;
   private final Map<String, List<String>> extraQueryParams;

   private Oauth2RefreshTokenRequestParams(Oauth2RefreshTokenRequestParamsBuilder b) {
      this.baseUrl = b.baseUrl;
      this.clientId = b.clientId;
      this.clientSecret = b.clientSecret;
      this.grantType = b.grantType;
      this.refreshToken = b.refreshToken;
      this.mediaType = b.mediaType;
      this.tokenExpiresAt = b.tokenExpiresAt;
      this.refreshBefore = b.refreshBefore;
      this.extraQueryParams = b.extraQueryParams;
   }

   public static Oauth2RefreshTokenRequestParamsBuilder builder() {
      return new Oauth2RefreshTokenRequestParamsBuilder();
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

   public String getRefreshToken() {
      return refreshToken;
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   /** Epoch milliseconds. */
   public long getTokenExpiresAt() {
      return tokenExpiresAt;
   }

   /** Milliseconds before the expiry from which the token is refreshed. */
   public long getRefreshBefore() {
      return refreshBefore;
   }

   public Map<String, List<String>> getExtraQueryParams() {
      return extraQueryParams;
   }

   public static class Oauth2RefreshTokenRequestParamsBuilder {
      private String baseUrl;
      private String clientId;
      private String clientSecret;
      private String grantType;
      private String refreshToken;
      private MediaType mediaType = MediaType.APPLICATION_FORM_URLENCODED;
      private long tokenExpiresAt;
      private long refreshBefore;
      private Map<String, List<String>> extraQueryParams = Collections.emptyMap();

      public Oauth2RefreshTokenRequestParamsBuilder baseUrl(String baseUrl) {
         this.baseUrl = baseUrl;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder clientId(String clientId) {
         this.clientId = clientId;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder clientSecret(String clientSecret) {
         this.clientSecret = clientSecret;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder grantType(String grantType) {
         this.grantType = grantType;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder refreshToken(String refreshToken) {
         this.refreshToken = refreshToken;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder mediaType(MediaType mediaType) {
         this.mediaType = mediaType;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder tokenExpiresAt(long tokenExpiresAt) {
         this.tokenExpiresAt = tokenExpiresAt;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder refreshBefore(long refreshBefore) {
         this.refreshBefore = refreshBefore;
         return this;
      }

      public Oauth2RefreshTokenRequestParamsBuilder extraQueryParams(Map<String, List<String>> extraQueryParams) {
         this.extraQueryParams = extraQueryParams;
         return this;
      }

      public Oauth2RefreshTokenRequestParams build() {
         return new Oauth2RefreshTokenRequestParams(this);
      }
   }
}
