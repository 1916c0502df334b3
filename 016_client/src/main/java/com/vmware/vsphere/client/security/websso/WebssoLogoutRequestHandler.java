/*
 * Starts a WebSSO single logout. It refreshes the SP metadata and takes the user name and SSO
 * session index from the session, or else from browser cookies. With both, it sends a logout
 * request to the SSO server and then invalidates the local HTTP session. If either value is
 * missing it returns without sending anything or touching the session. A non-302 status after
 * sending, or any exception, ends in a 400 error.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.SloRequestSettings;
import com.vmware.identity.websso.client.endpoint.SloRequestSender;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

public class WebssoLogoutRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(WebssoLogoutRequestHandler.class);
   private final SloRequestSender _sloRequestSender;
   private final MetadataGenerator _metadataGenerator;

   @Autowired
   public WebssoLogoutRequestHandler(SloRequestSender sloRequestSender,
         MetadataGenerator metadataGenerator) {
      // Null dependencies fail at construction rather than on the first logout.
      Validate.notNull(sloRequestSender);
      Validate.notNull(metadataGenerator);

      _sloRequestSender = sloRequestSender;
      _metadataGenerator = metadataGenerator;
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      try {
         _logger.info("Received WebSSO logout request");

         _metadataGenerator.processMetadata(request);
         String spAlias = _metadataGenerator.getSpAlias(request);

         String userName = (String) SessionUtil.getData("USER_NAME");
         if (userName == null) {
            _logger.trace("Username not found in session. Session probably expired. Trying browser cookies.");
            // Cookies are the fallback when session data is gone, so a logout can still reach the
            // SSO server after the session has expired.
            userName = WebssoUtil.getUsernameCookieValue(request);
         }
         if (userName == null) {
            _logger.warn("Username not found in browser cookies, will skip logging out of SSO.");
            // Returning here leaves the response without a redirect or error, and the local
            // session stays valid.
            return;
         }

         String sessionIndex = WebssoUtil.getWebSsoSessionIndex(request);
         if (sessionIndex == null) {
            _logger.trace("Session index not found in session. Session probably expired. Trying browser cookies.");
            sessionIndex = WebssoUtil.getSessionIndexCookieValue(request);
         }
         if (sessionIndex == null) {
            _logger.warn("Session index not found in browser cookies, will skip logging out of SSO.");
            return;
         }

         SloRequestSettings sloRequestSettings = new SloRequestSettings(
               spAlias,
               "csp_ngc",
               true,
               userName,
               "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
               sessionIndex,
               null);

         _logger.info("Redirecting to WebSSO");
         _sloRequestSender.sendRequest(sloRequestSettings, response);
         // getSession(false) avoids creating a session only to invalidate it; invalidation happens
         // after sending, even if the status check below then fails.
         HttpSession session = request.getSession(false);
         if (session != null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Invalidating session");
            }
            session.invalidate();
         }

         // Any status other than 302 is turned into an exception, which the catch below reports as
         // 400.
         if (response.getStatus() != HttpServletResponse.SC_MOVED_TEMPORARILY) {
            throw new IllegalStateException("The redirect to WebSSO failed");
         }
      } catch (Exception e) {
         _logger.error("The handling of the WebSSO logout request failed", e);
         String errorMessage = String.format(
               Util.getLocalizedString("websso.logoutRequestError"), e.getMessage());
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
      }
   }

}
