/*
 * Redirects after authentication to an absolute URL whose scheme is forced to https. sendRedirect
 * first prefixes a relative URL with the context path, then toAbsolute adds the request's scheme,
 * host and port to a server-relative URL. Finally a leading http: is replaced by https: and the
 * result goes through encodeRedirectURL before the redirect is sent.
 */
package com.vmware.vsphere.client.security.websso;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.util.UrlUtils;

public class AuthenticationSuccessRedirectStrategy implements RedirectStrategy
{
   protected final Log logger = LogFactory.getLog(getClass());

   @Override
   public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url)
   throws IOException {

      url = calculateRedirectUrl(request.getContextPath(), url);
      url = toAbsolute(request, url);
      String authUrl = response.encodeRedirectURL(url.replaceFirst("^http:", "https:"));

      if (logger.isDebugEnabled()) {
         logger.debug("Redirecting to '" + authUrl + "'");
      }

      response.sendRedirect(authUrl);
   }

   private String calculateRedirectUrl(String contextPath, String url) {
      // A relative target gets the context path in front, e.g. context "/ui" and url "/home" give
      // "/ui/home".
      if (!UrlUtils.isAbsoluteUrl(url)) {
         return contextPath + url;
      } else {
         return url;
      }
   }

   /**
    * Prefixes a server-relative url with the request's scheme, host and port.
    */
   private String toAbsolute(HttpServletRequest request, String url) {
      if(url == null) {
         return url;
      }

      // Null and absolute URLs pass through unchanged, so only server-relative paths are expanded.
      if(!url.startsWith("/")) {
         return url;
      }

      String scheme = request.getScheme();
      String serverName = request.getServerName();
      int serverPort = request.getServerPort();

      StringBuffer buf = new StringBuffer();
      buf.append(scheme).append("://").append(serverName);
      if (serverPort != 80 && serverPort != 443) {
         buf.append(":").append(serverPort);
      }
      buf.append(url);
      return buf.toString();
   }
}
