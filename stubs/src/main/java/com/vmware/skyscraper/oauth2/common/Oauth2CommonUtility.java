// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The shapes of the OAuth2 exchanges. */
public final class Oauth2CommonUtility {
   private Oauth2CommonUtility() {
   }

   /** The answer of a token endpoint (RFC 6749, section 5.1, and OpenID Connect's id_token). */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Oauth2AuthTokenResponse {
      @JsonProperty("access_token")
      private String cspAuthToken;
      @JsonProperty("refresh_token")
      private String cspRefreshToken;
      @JsonProperty("id_token")
      private String idToken;
      @JsonProperty("expires_in")
      private long expiresIn;

      public String getCspAuthToken() {
         return cspAuthToken;
      }

      public String getCspRefreshToken() {
         return cspRefreshToken;
      }

      public String getIdToken() {
         return idToken;
      }

      /** Seconds. */
      public long getExpiresIn() {
         return expiresIn;
      }

      @Override
      public String toString() {
         return "token response (expires in " + expiresIn + " s)";
      }
   }
}
