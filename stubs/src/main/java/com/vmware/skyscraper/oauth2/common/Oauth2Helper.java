// Stands in for the maker's library: only what this project calls.
package com.vmware.skyscraper.oauth2.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * An OAuth2 client (RFC 6749): sends the browser to an authorization endpoint and asks token
 * endpoints for tokens, for an authorization code or a refresh token.
 */
public class Oauth2Helper {

   /** Redirects the browser to the authorization endpoint for an authorization code. */
   public void handleAuthorizationCodeRequest(HttpServletRequest request, HttpServletResponse response,
         Oauth2AuthCodeRequestParams params) throws IOException {
      UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(params.getBaseUrl())
            .queryParam("response_type", "code")
            .queryParam("client_id", params.getClientId())
            .queryParam("redirect_uri", params.getRedirectUri())
            .queryParam("state", params.getState());
      addAll(uri, params.getExtraQueryParams());
      response.sendRedirect(uri.encode().build().toUriString());
   }

   public ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> handleAuthTokenRequest(
         HttpServletRequest request, HttpServletResponse response, Oauth2AuthTokenRequestParams params) {
      return handleAuthTokenRequest(request, response, params, new RestTemplate());
   }

   /** Asks the token endpoint for tokens for the authorization code. */
   public ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> handleAuthTokenRequest(
         HttpServletRequest request, HttpServletResponse response, Oauth2AuthTokenRequestParams params,
         RestTemplate restTemplate) {
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("grant_type", params.getGrantType());
      form.add("code", params.getAuthorizationCode());
      form.add("redirect_uri", params.getRedirectUri());
      return post(restTemplate, params.getBaseUrl(), params.getExtraQueryParams(), params.getMediaType(),
            params.getClientId(), params.getClientSecret(), form);
   }

   public Oauth2CommonUtility.Oauth2AuthTokenResponse handleRefreshTokenFilterRequest(
         Oauth2RefreshTokenRequestParams params) {
      return handleRefreshTokenFilterRequest(params, new RestTemplate());
   }

   /**
    * Asks the token endpoint for new tokens for the refresh token, once the token is within the
    * refresh period of its expiry; null before that.
    */
   public Oauth2CommonUtility.Oauth2AuthTokenResponse handleRefreshTokenFilterRequest(
         Oauth2RefreshTokenRequestParams params, RestTemplate restTemplate) {
      if (System.currentTimeMillis() < params.getTokenExpiresAt() - params.getRefreshBefore()) {
         return null;
      }
      MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
      form.add("grant_type", params.getGrantType());
      form.add("refresh_token", params.getRefreshToken());
      return post(restTemplate, params.getBaseUrl(), params.getExtraQueryParams(), params.getMediaType(),
            params.getClientId(), params.getClientSecret(), form).getBody();
   }

   /**
    * A REST template whose HTTPS connections trust what the trust manager trusts, and which makes a
    * request again after an I/O error, up to {@code retries} more times, waiting {@code backoffMs},
    * then twice as long, and so on.
    */
   public static RestTemplate getOauthRestTemplate(int retries, long backoffMs, TrustManager trustManager) {
      SSLContext ssl;
      try {
         ssl = SSLContext.getInstance("TLS");
         ssl.init(null, trustManager == null ? null : new TrustManager[] { trustManager }, null);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot set up TLS", e);
      }
      RestTemplate template = new RestTemplate(new SimpleClientHttpRequestFactory() {
         @Override
         protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
            if (connection instanceof HttpsURLConnection) {
               ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            }
            super.prepareConnection(connection, httpMethod);
         }
      });
      template.getInterceptors().add((request, body, execution) -> {
         IOException last = null;
         for (int attempt = 0; attempt <= retries; attempt++) {
            try {
               return execution.execute(request, body);
            } catch (IOException e) {
               last = e;
               try {
                  Thread.sleep(backoffMs << attempt);
               } catch (InterruptedException ie) {
                  Thread.currentThread().interrupt();
                  throw e;
               }
            }
         }
         throw last;
      });
      return template;
   }

   private static ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> post(RestTemplate restTemplate,
         String url, Map<String, List<String>> extraQueryParams, MediaType mediaType, String clientId,
         String clientSecret, MultiValueMap<String, String> form) {
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(mediaType);
      headers.setAccept(List.of(MediaType.APPLICATION_JSON));
      headers.setBasicAuth(clientId, clientSecret);
      UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(url);
      addAll(uri, extraQueryParams);
      return restTemplate.exchange(uri.encode().build().toUri(), HttpMethod.POST, new HttpEntity<>(form, headers),
            Oauth2CommonUtility.Oauth2AuthTokenResponse.class);
   }

   private static void addAll(UriComponentsBuilder uri, Map<String, List<String>> params) {
      if (params != null) {
         params.forEach((k, v) -> uri.queryParam(k, v.toArray()));
      }
   }
}
