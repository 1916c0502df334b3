// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An OAuth2 authorization code request: where the browser is sent and with which parameters. */
public class Oauth2AuthCodeRequestParams {
   private final String baseUrl;
   private final String clientId;
   private final String redirectUri;
   private final String state;
   private final Map<String, List<String>> extraQueryParams;

   private Oauth2AuthCodeRequestParams(Oauth2AuthCodeRequestParamsBuilder b) {
      this.baseUrl = b.baseUrl;
      this.clientId = b.clientId;
      this.redirectUri = b.redirectUri;
      this.state = b.state;
      this.extraQueryParams = b.extraQueryParams;
   }

   public static Oauth2AuthCodeRequestParamsBuilder builder() {
      return new Oauth2AuthCodeRequestParamsBuilder();
   }

   public String getBaseUrl() {
      return baseUrl;
   }

   public String getClientId() {
      return clientId;
   }

   public String getRedirectUri() {
      return redirectUri;
   }

   public String getState() {
      return state;
   }

   public Map<String, List<String>> getExtraQueryParams() {
      return extraQueryParams;
   }

   @Override
   public String toString() {
      return "authorization code request to " + baseUrl + " for client " + clientId;
   }

   public static class Oauth2AuthCodeRequestParamsBuilder {
      private String baseUrl;
      private String clientId;
      private String redirectUri;
      private String state;
      private Map<String, List<String>> extraQueryParams = Collections.emptyMap();

      public Oauth2AuthCodeRequestParamsBuilder baseUrl(String baseUrl) {
         this.baseUrl = baseUrl;
         return this;
      }

      public Oauth2AuthCodeRequestParamsBuilder clientId(String clientId) {
         this.clientId = clientId;
         return this;
      }

      public Oauth2AuthCodeRequestParamsBuilder redirectUri(String redirectUri) {
         this.redirectUri = redirectUri;
         return this;
      }

      public Oauth2AuthCodeRequestParamsBuilder state(String state) {
         this.state = state;
         return this;
      }

      public Oauth2AuthCodeRequestParamsBuilder extraQueryParams(Map<String, List<String>> extraQueryParams) {
         this.extraQueryParams = extraQueryParams;
         return this;
      }

      public Oauth2AuthCodeRequestParams build() {
         return new Oauth2AuthCodeRequestParams(this);
      }
   }
}
