/*
 * Builds the absolute URLs used around OAuth2 login and logout: the https base URL of the current
 * request, the post-login redirect on the system host, the auth-code callback, the post-logout
 * redirect, the provider logout URL, and a rewrite of a CSP endpoint onto a local sidecar address.
 * getBaseUrl is shared by the auth-code and post-logout builders. All methods are static and keep
 * no state.
 */
package com.vmware.vsphere.client.security.util;

import com.vmware.vsphere.client.security.oauth2.common.Oauth2LogoutParams;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Helper methods for OAUTH2 operations (URL)
 */
public class Oauth2UrlUtil {

   public static final String LOGIN_URL = "/login";

   public static final String LOGOUT_PARAM = "logout";

   public static final String REDIRECT_PATH_QUERY_PARAM = "redirect_path";

   public static final String AUTH_CODE_REDIRECT_URL = "/ui" + LOGIN_URL
         + "/oauth2/authcode";

   public static final String POST_LOGOUT_PARAM = "post_logout_redirect_uri";

   public static final String ID_TOKEN_PARAM = "id_token_hint";

   /**
    * Filled by formatCSPDynamicSidecarUrl with the route and then the path without its leading
    * slash, so the second slash in the format is the only separator between them.
    */
   public static final String ENVOY_CSP_URL_FORMAT = "http://localhost:1080/%s/%s";

   public static final String ENVOY_CSP_ROUTE = "vmc-pop-csp";

   private static String formatCSPDynamicSidecarUrl(String route, String path) {
      Validate.notNull(route);
      Validate.notNull(path);

      // Only one leading slash is removed: '/a' becomes 'a', while '//a' becomes '/a'.
      String normPath = path.replaceFirst("^/", ""); // remove the leading '/'
      String dynamicSideCarUrl = String.format(ENVOY_CSP_URL_FORMAT, route, normPath);

      return dynamicSideCarUrl;
   }

   /**
    * Transforms the given CSP URL to one that traverses the Dynamic Sidecar. The given CSP
    * URL http(s)://HOST:PORT/PATH is transformed to
    * http://localhost:1080/vmc-pop-csp/PATH
    */
   public static URI getCspLocalhostUrl(URI remoteEndpoint) {
      String path = remoteEndpoint.getRawPath();

      if (remoteEndpoint.getRawQuery() != null) {
         path = path + "?" + remoteEndpoint.getRawQuery();
      }

      return URI.create(formatCSPDynamicSidecarUrl(ENVOY_CSP_ROUTE, path));
   }

   /**
    * Creates base URL string from the request, with the format
    * https://servername:port_number <br/>
    * If the port number is not positive or any of the default http ports 80/443 then it is
    * excluded from the URL.<br/>
    *
    * @param request
    *           Servlet request
    * @return the base URL
    */
   public static String getBaseUrl(final HttpServletRequest request) {
      Validate.notNull(request);

      String serverName = request.getServerName();
      int serverPort = request.getServerPort();
      String baseUrl = null;
      if (serverPort > 0 && serverPort != 80 && serverPort != 443) {
         baseUrl = "https://" + serverName + ":" + serverPort;
      } else {
         baseUrl = "https://" + serverName;
      }

      return baseUrl;
   }

   public static String getRedirectUrlWithPnid(final HttpServletRequest request,
         final String systemPnid) {
      Validate.notNull(request);
      Validate.notBlank(systemPnid);

      StringBuilder redirectUrlBuilder = new StringBuilder();
      // The host comes from systemPnid rather than from the request's server name; only the
      // request's port is reused, under the same rule as getBaseUrl.
      redirectUrlBuilder.append("https://").append(systemPnid);

      int serverPort = request.getServerPort();
      if (serverPort > 0 && serverPort != 80 && serverPort != 443) {
         redirectUrlBuilder.append(":").append(serverPort);
      }

      // A missing value, or one not starting with '/', falls back to the context path plus /login,
      // for example /ui/login when the context path is /ui.
      String redirectPath = request.getParameter(REDIRECT_PATH_QUERY_PARAM);
      // only a path is accepted, so that the host of the redirect cannot be changed
      if (StringUtils.isNotBlank(redirectPath) && redirectPath.startsWith("/")) {
         redirectUrlBuilder.append(redirectPath);
      } else {
         redirectUrlBuilder.append(request.getContextPath()).append(LOGIN_URL);
      }

      String queryString = request.getQueryString();
      // The original query is carried over without redirect_path: 'a=1&redirect_path=/x&b=2' loses
      // 'redirect_path=/x&' and becomes 'a=1&b=2', while 'a=1&redirect_path=/x' becomes 'a=1&' and
      // then 'a=1'. A query holding only redirect_path ends up empty, so no '?' is added.
      if (StringUtils.isNotBlank(queryString)) {
         // remove the redirect_path query parameter
         queryString = queryString.replaceAll("(" + REDIRECT_PATH_QUERY_PARAM + "=.*?($|[&]))", "");
         // strip last '&' if present
         if (queryString.endsWith("&")) {
            queryString = queryString.substring(0, queryString.length() - 1);
         }

         if (queryString.length() > 0) {
            redirectUrlBuilder.append("?").append(queryString);
         }
      }

      return redirectUrlBuilder.toString();
   }

   public static String getLogoutUrl(Oauth2LogoutParams oauth2LogoutParams) {
      // encode() percent-encodes characters that are not allowed in each URI component before the
      // string is built, which covers the post-logout redirect URI placed in the query.
      return UriComponentsBuilder.fromUriString(oauth2LogoutParams.getLogoutUrl())
            .queryParam(POST_LOGOUT_PARAM, oauth2LogoutParams.getPostLogoutRedirectUri())
            .queryParam(ID_TOKEN_PARAM, oauth2LogoutParams.getTokenId()).encode().build()
            .toUriString();
   }

   public static String getPostLogoutRedirectUri(final HttpServletRequest request,
         final boolean appendPostLogutRedirectUriParams) {
      String redirectUri = getBaseUrl(request) + request.getContextPath() + LOGIN_URL;
      if (appendPostLogutRedirectUriParams) {
         return appendPostLogoutRedirectUriParams(request, redirectUri);
      }

      return redirectUri;
   }

   public static String getAuthCodeRedirectUrl(HttpServletRequest request) {
      // Unlike the post-logout builder, the request's context path is not used here; the callback
      // path is fixed under /ui.
      return getBaseUrl(request) + AUTH_CODE_REDIRECT_URL;
   }

   private static String appendPostLogoutRedirectUriParams(final HttpServletRequest request,
         final String redirectUri) {
      // query(LOGOUT_PARAM) adds logout as a bare flag without a value. The idp value is read from
      // a request attribute, not a request parameter, and is added only when it is not blank.
      UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(redirectUri).query(LOGOUT_PARAM);
      String idpId = (String) request.getAttribute(Oauth2Util.REQUEST_PARAM_KEY_IDP);
      if (StringUtils.isNotBlank(idpId)) {
         builder.queryParam(Oauth2Util.REQUEST_PARAM_KEY_IDP, idpId);
      }
      return builder.build().toUriString();
   }

}
