/*
 * Gets a CSP logout URL by POSTing the id token as JSON to the CSP logout API and then redirects
 * the browser to the "url" value of the JSON reply. Before the POST, the logout URL gets a
 * post_logout_redirect_uri query parameter pointing back to this application's login page. When
 * sidecar URLs are enabled, the URL is then rewritten through Oauth2UrlUtil.getCspLocalhostUrl.
 * Any exception during this falls back to a redirect to "logoff.html".
 */
package com.vmware.vsphere.client.security.oauth2.logout;

import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handler class for CSP logout redirect.
 */
public class CspLogoutRedirectHandler implements LogoutRedirectHandler {
   private static final Log _logger = LogFactory.getLog(CspLogoutRedirectHandler.class);
   private static final String REDIRECT_URL = "url";
   private final SidecarUrlService _sidecarUrlService;

   /**
    * Validate.notNull throws NullPointerException for a null service, so the sidecar check later
    * can rely on the field being set.
    */
   CspLogoutRedirectHandler(SidecarUrlService sidecarUrlService) {
      Validate.notNull(sidecarUrlService);
      _sidecarUrlService = sidecarUrlService;
   }

   @Override
   public void handleRedirect(final HttpServletRequest request, final HttpServletResponse response,
         final String logoutUrl, final String tokenId) throws IOException {
      _logger.info("Received CSP logout request");
      // getCspLogoutUrl catches every exception, so only sendRedirect can raise the declared
      // IOException.
      String url = getCspLogoutUrl(request, logoutUrl, tokenId);
      response.sendRedirect(url);
   }

   String getCspLogoutUrl(final HttpServletRequest request, final String logoutUrl, final String tokenId) {
      // Still the return value if anything in the try throws, including a null reply body, which
      // fails at response.get.
      String redirectUrl = "logoff.html";
      try {
         HttpHeaders headers = new HttpHeaders();
         // The JSON Accept and Content-Type headers make RestTemplate send CspRequestData as a
         // JSON body and read the reply into a Map.
         headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
         headers.setContentType(MediaType.APPLICATION_JSON);

         // build the request parameters
         CspRequestData requestParam = new CspRequestData(tokenId);
         HttpEntity<CspRequestData> cspRequest = new HttpEntity<>(requestParam, headers);
         // CspRequestData has no toString override, so this logs its default object text and not
         // the token.
         _logger.info(String.format("logout api: %s , request param: %s", logoutUrl, requestParam));

         RestTemplate restTemplate = new RestTemplate();
         // The redirect parameter is appended first, so the sidecar rewrite receives the complete
         // URL.
         String logoutUrlWithSidecar = getSidecarUrl(
               appendPostLogoutRedirectUri(request, logoutUrl));

         Map<String, String> response = restTemplate.postForObject(logoutUrlWithSidecar, cspRequest,
               Map.class);
         redirectUrl = response.get(REDIRECT_URL);
         _logger.info("CSP logout URL: " + redirectUrl);
         return redirectUrl;
      } catch (Exception e) {
         _logger.error("Failed to get the csp logout url.", e);
         return redirectUrl;
      }
   }

   /**
    * Rebuild the logout URI to be forwarded via sidecar
    */
   private String getSidecarUrl(final String url) {
      // When sidecar URLs are disabled, the URL is returned unchanged.
      if (_sidecarUrlService.sidecarUrlsEnabled()) {
         return Oauth2UrlUtil.getCspLocalhostUrl(URI.create(url)).toString();
      }
      return url;
   }

   /**
    * Append the post logout redirect URI to the logout URI.
    *
    * @return the log out URI with post logout redirect URI.
    */
   private String appendPostLogoutRedirectUri(final HttpServletRequest request,
         final String logoutUri) {
      // Build Post Logout Redirect URI
      String redirectUri = Oauth2UrlUtil.getBaseUrl(request) + request.getContextPath()
            + "/login";
      UriComponentsBuilder redirectUriBuilder = UriComponentsBuilder.fromUriString(redirectUri)
            .query("logout");

      // Build Log Out URI
      UriComponentsBuilder logoutUriBuilder = UriComponentsBuilder.fromUriString(logoutUri)
            .queryParam("post_logout_redirect_uri", redirectUriBuilder.build().toUriString());
      return logoutUriBuilder.build().toString();
   }
}
