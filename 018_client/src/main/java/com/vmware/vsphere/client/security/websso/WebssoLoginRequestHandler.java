/*
 * Starts a WebSSO login. It makes sure metadata exists, remembers the request the user originally
 * made, and sends a signed, renewable, delegable SAML authentication request to the SSO server.
 * The original request is read from Spring Security's session request cache and stored in the
 * shared RequestCache map under the HTTP session id. The same id is sent as the relay state, so
 * the assertion side can look the request up again. Any exception is turned into a 400 response
 * with a localized message.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.SsoRequestSettings;
import com.vmware.identity.websso.client.endpoint.SsoRequestSender;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.web.HttpRequestHandler;

/**
 * A simple class that intercepts a WEBSSO login request and inserts in context
 * whatever is required for SSO sdk to process the WEBSSO login request.
 */
public class WebssoLoginRequestHandler implements HttpRequestHandler {
   private static final Log _logger =
         LogFactory.getLog(WebssoLoginRequestHandler.class);

   private final SsoRequestSender _ssoRequestSender;
   /**
    * Shared map of saved requests. This handler adds entries keyed by the HTTP session id.
    */
   private final RequestCache _requestCache;
   private final MetadataGenerator _metadataGenerator;

   @Autowired
   public WebssoLoginRequestHandler(SsoRequestSender ssoRequestSender,
                                    RequestCache requestCache,
                                    MetadataGenerator metadataGenerator) {
      _ssoRequestSender = ssoRequestSender;
      _requestCache = requestCache;
      _metadataGenerator = metadataGenerator;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * org.springframework.web.HttpRequestHandler#handleRequest(javax.servlet.
    * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public void handleRequest(HttpServletRequest request,
                             HttpServletResponse response)
         throws ServletException,
               IOException {
      try {
         _logger.info("Received WebSSO login request");

         // make sure the IDP and SP metadata exist before building the request
         _metadataGenerator.processMetadata(request);

         // Stays null when no request was saved, so the authentication request then carries no
         // relay state.
         String relayState = null;
         // getSession() creates a session if none exists, so a saved request always has an id to
         // use as its key.
         HttpSession session = request.getSession();

         // save the requested URL
         HttpSessionRequestCache httpSessionRequestCache =
         new HttpSessionRequestCache();
         DefaultSavedRequest sessionSavedRequest =
               (DefaultSavedRequest)
               httpSessionRequestCache.getRequest(request, response);
         if (sessionSavedRequest != null) {
            // A second login from the same session replaces the earlier saved request, because it
            // is stored under the same key.
            relayState = session.getId();
            _requestCache.getRequestMap().put(relayState, sessionSavedRequest);
         }

         String SPAlias = WebssoUtil.getSPAlias(request);
         _logger.info("SP alias for the login request is " + SPAlias);

         SsoRequestSettings settings =
               new SsoRequestSettings(SPAlias,
                     "csp_ngc");
         settings.setIsSigned(true);
         settings.setRelayState(relayState);
         settings.setIsRenewable(true);
         settings.setIsDelegable(true);

         _logger.info("Sending authentication request to the SSO server");
         _ssoRequestSender.sendRequest(settings, response);

      } catch (Exception e) {
         _logger.error(e);
         String errorMsg =
                  String.format(Util.getLocalizedString("websso.authRequestError"),
                        e.getMessage());
         // Every failure ends here, including failures from processMetadata and sendRequest. The
         // message is the localized template filled in with the exception's message.
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMsg);
      }
   }
}
