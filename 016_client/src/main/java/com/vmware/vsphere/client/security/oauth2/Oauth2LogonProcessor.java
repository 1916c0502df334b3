/*
 * Finishes an OAuth2 login once a validated SAML token exists. If the break-glass filter reports a
 * restriction, it answers 400 with a localized reason. Otherwise it sets session cookies, stores
 * the token in the session and forwards to the Spring Security check endpoint, or redirects there
 * when no dispatcher is available. Any exception along the way becomes a 400 with the root cause's
 * message.
 */
package com.vmware.vsphere.client.security.oauth2;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vsphere.client.security.oauth2.subscription.BreakGlassLoginFilter;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.security.websso.WebssoUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * OAuth2 logon processor takes the SAML token obtained through the OAuth2 login,
 * extracts the authenticated user's info and proceeds with the websso handshake.
 *
 */
public class Oauth2LogonProcessor {

   private static final Log _logger =
         LogFactory.getLog(Oauth2LogonProcessor.class);
   private final BreakGlassLoginFilter _breakGlassLoginFilter;

   @Autowired
   public Oauth2LogonProcessor(final BreakGlassLoginFilter breakGlassLoginFilter) {
      _breakGlassLoginFilter = breakGlassLoginFilter;
   }

   public void authenticationSuccess(final SamlToken token,
                                     final HttpServletRequest request,
                                     final HttpServletResponse response) {
      try {
         _logger.info("Websso authentication successful.");
         String userIdentity = token.getSubject().getName();

         BreakGlassLoginFilter.LoginRestrictReason restrictReason =
               _breakGlassLoginFilter.restrictLogin(token);
         // Any reason other than none blocks the login; the detail text uses the key
         // "LoginRestrictReason." plus the enum name and is filled with the subject NameID value.
         if (!BreakGlassLoginFilter.LoginRestrictReason.none.equals(restrictReason)) {
            handleError(response, Util.getLocalizedString("oauth2.assertionError"),
                  Util.getLocalizedString("LoginRestrictReason." +
                        restrictReason.name(),
                        token.getSubjectNameId().getValue()),
                        HttpServletResponse.SC_BAD_REQUEST);
            return;
         }

         // Cookies and session attributes must be in place before the forward so the security
         // check endpoint sees them.
         WebssoUtil.setSessionCookies(response, userIdentity, null);
         // store auth Token in the http session.
         request.getSession().setAttribute("webSsoToken",
               token);
         request.getSession().setAttribute("idp.local", Boolean.FALSE.toString());

         String targetUrl = "/ngc_spring_security_check";
         RequestDispatcher reqDisp =
               request.getRequestDispatcher(targetUrl);

         if (reqDisp != null) {
            _logger.info("SamlToken generated and handshake done," +
                  " forwarding to " + targetUrl);
            reqDisp.forward(request, response);
         } else {
            // Fallback to relative redirection
            _logger.info("SamlToken generated and handshake done," +
                  " redirecting to  " + targetUrl);
            // The redirect needs the context path; for a context "/ui" it goes to
            // "/ui/ngc_spring_security_check".
            response.sendRedirect(request.getContextPath() + targetUrl);
         }
      } catch (Exception e) {
         _logger.error("Error in oauth2 logon processor with saml token", e);

         // The unwrapped root cause supplies the message shown to the user instead of a wrapper
         // exception's message.
         Throwable t = ExceptionUtil.unwrap(e);
         handleError(response, t.getMessage());
      }
   }

   private void handleError(final HttpServletResponse response,
                            final String exceptionMessage){
      handleError(response, Util.getLocalizedString("oauth2.loginRequestError"),
            exceptionMessage, HttpServletResponse.SC_BAD_REQUEST);
   }

   private void handleError(final HttpServletResponse response,
                            final String genericMessage,
                            final String detailsMessage,
                            final int errorCode) {
      try {
         // genericMessage is used as a format string with detailsMessage as its argument; if it
         // has no placeholder, the details are silently dropped.
         String errorMessage = String.format(genericMessage, detailsMessage);
         response.sendError(errorCode, errorMessage);
      } catch (IOException e) {
         // A failure to send the error is only logged, so authenticationSuccess never throws from
         // here.
         _logger.warn("Should not happen . Ignore it", e);
      }
   }

}
