/*
 * Starts single logout with WebSSO. After ensuring metadata, it resolves the user name and the
 * SAML session index, each taken from server-side session data first and browser cookies second.
 * It then sends an SLO request for the "csp_ngc" identifier with the persistent name-id format. If
 * either value cannot be found, it logs a warning and returns without sending anything. If the
 * sender leaves any status other than 302, that counts as a failure, and every failure becomes a
 * 400 response with a localized message.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.SloRequestSettings;
import com.vmware.identity.websso.client.endpoint.SloRequestSender;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

public class WebssoLogoutRequestHandler implements HttpRequestHandler {

   private static final Log _logger = LogFactory
      .getLog(WebssoLogoutRequestHandler.class);

   private final SloRequestSender _sloRequestSender;
   private final MetadataGenerator _metadataGenerator;

   @Autowired
   public WebssoLogoutRequestHandler(SloRequestSender sloRequestSender,
      MetadataGenerator metadataGenerator) {
      ValidationUtil.paramsNotNull(sloRequestSender,
         metadataGenerator);

      _sloRequestSender = sloRequestSender;
      _metadataGenerator = metadataGenerator;
   }

   @Override
   public void handleRequest(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
      try {
         _logger.info("Received WebSSO logout request");
         _metadataGenerator.processMetadata(request);

         String SPAlias = WebssoUtil.getSPAlias(request);

         // Session data may be gone once the session has expired, which is why both the user name
         // and the session index have a cookie fallback.
         String userName =
            (String) SessionUtil.getData("USER_NAME");

         if (userName == null) {
            _logger
               .trace("Username not found in session. Session probably expired. Trying browser cookies.");
            userName = WebssoUtil.getUsernameCookieValue(request);
         }

         if (userName == null) {
            _logger
               .warn("Username not found in browser cookies, will skip logging out of SSO.");
            // Returning here writes nothing to the response: no redirect and no error status is
            // sent.
            return;
         }

         String sessionIndex = WebssoUtil.getWebSsoSessionIndex(request);

         if (sessionIndex == null) {
            _logger
               .trace("Session index not found in session. Session probably expired. Trying browser cookies.");
            sessionIndex = WebssoUtil.getSessionIndexCookieValue(request);
         }

         if (sessionIndex == null) {
            _logger
               .warn("Session index not found in browser cookies, will skip logging out of SSO.");
            // Same early return as for a missing user name. Logout of SSO is skipped and the
            // response is left untouched.
            return;
         }

         // Guarded so the concatenated string is built only when trace logging is enabled.
         if (_logger.isTraceEnabled()) {
            _logger.trace("Resolved userName to: " + userName
               + " sessionIndex to: " + sessionIndex);
         }

         String nameIdFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
         String nameQualifier = null;
         SloRequestSettings sloRequestSettings =
            new SloRequestSettings(SPAlias, "csp_ngc", true,
               userName, nameIdFormat,
               sessionIndex, nameQualifier);

         _logger.info("Redirecting to WebSSO");
         _sloRequestSender.sendRequest(sloRequestSettings, response);

         // The sender must leave a redirect status. Any other status, such as 200, becomes an
         // exception that the catch below reports as a 400.
         if (response.getStatus() != HttpServletResponse.SC_FOUND) {
            throw new IllegalStateException("The redirect to WebSSO failed");
         }
      } catch (Exception e) {
         _logger.error("The handling of the WebSSO logout request failed", e);
         String errorMsg =
            String.format(
               Util.getLocalizedString("websso.logoutRequestError"),
               e.getMessage());
         // Failures from metadata processing, the sender, and the status check all end in the same
         // 400 response, with the exception message inserted into the localized text.
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMsg);
      }
   }
}
