package com.vmware.vsphere.client.security.oauth2.logout;

import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.security.websso.WebssoLogoutRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

/**
 * The LogoutRequestHandler class represents logout main handler logic. Checks if the current logout request is single IDP or Multi IDP.
 */
public class LogoutRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(LogoutRequestHandler.class);

   private static final String LOGIN_URL = "login";
   private final WebssoLogoutRequestHandler _webssoLogoutRequestHandler;
   private final Oauth2LogoutRequestHandler _oAuth2LogoutRequestHandler;
   private final FeatureStateService _featureStateService;
   private final UserSessionService _userSessionService;

   /**
    * Constructor for LogoutRequestHandler. Initializes the logout handler
    *
    * @param webssoLogoutRequestHandler
    * @param oAuth2LogoutRequestHandler
    * @param featureStateService
    * @param userSessionService
    */
   @Autowired
   public LogoutRequestHandler(final WebssoLogoutRequestHandler webssoLogoutRequestHandler,
                               final Oauth2LogoutRequestHandler oAuth2LogoutRequestHandler,
                               FeatureStateService featureStateService,
                               final UserSessionService userSessionService) {
      _webssoLogoutRequestHandler = webssoLogoutRequestHandler;
      _oAuth2LogoutRequestHandler = oAuth2LogoutRequestHandler;
      _featureStateService = featureStateService;
      _userSessionService = userSessionService;
   }

   /**
    * Handles the logout request from user based on identity provider. If the identity provider is local, the call
    * is diverted to Websso Logout Request Handler. Or else to Oauth2 Logout Request Handler.
    *
    * @param request
    * @param response
    *
    * @throws ServletException
    * @throws IOException
    */
   @Override
   public void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
         throws ServletException, IOException {
      _logger.info("Received Multi Logout request");
      // Uses empty rather than null so that the isEmpty checks treat "no session" and "no value"
      // alike.
      String isIdpLocalProperty = "";
      UserSession userSession = _userSessionService.getUserSession();
      // The session stored in the DB is consulted first. The HTTP session below is only the
      // fallback.
      if (userSession != null && StringUtils.isNotEmpty(userSession.clientId)) {
         // Get the 'idp.local' property from the session info and
         // check if it is empty or not
         isIdpLocalProperty = (String) SessionUtil.getData(
               "idp.local", userSession.clientId);
      }

      if (StringUtils.isEmpty(isIdpLocalProperty)) {
         // In case a user initiates the logout request immediately after
         // log in to vSphere Client, it is possible that the user session
         // has not been
         // saved in SessionManager (DB). In such case we will take the
         // 'idp.local' property from the HTTP session.
         HttpSession httpSession = request.getSession();
         if (httpSession != null) {
            Object sessionAttribute = httpSession
                  .getAttribute("idp.local");
            if (sessionAttribute != null) {
               isIdpLocalProperty = sessionAttribute.toString();
            }

            // In this case, we know that logout request happens right
            // after login request. We have to retrieve logout URL and
            // other logout params from current Http Session, because
            // it was not persisted in SessionManager's DB.
            Object idpInfo = httpSession.getAttribute("VcIdpInfo");
            // Attributes set here from the HTTP session are overwritten below if the DB session
            // also holds VcIdpInfo.
            if (idpInfo != null) {
               Oauth2Util.setProviderLogoutAttributes(request, idpInfo);
            }
         }
      }

      // Both sources were empty, so the provider type is unknown and no provider logout is
      // attempted.
      if (StringUtils.isEmpty(isIdpLocalProperty)) {
         _logger.warn("Unable to determine the identity provider type. Logout request will be skipped.");

         // If the user session is missing and logout is initiated redirect to
         // login
         response.sendRedirect(LOGIN_URL);
         return;
      }

      // Any value other than "true" (case-insensitive) counts as an external provider and takes
      // the OAuth2 path.
      boolean isIdpLocal = Boolean.parseBoolean(isIdpLocalProperty);
      if (!isIdpLocal) {
         String errorMessage = null;
         try {
            // Without a DB session, the OAuth2 handler sees only what the HTTP-session fallback
            // put on the request.
            if (userSession != null && StringUtils.isNotEmpty(userSession.clientId)) {
               // Get the token-id property from session stored in DB.
               String tokenId = (String) SessionUtil.getData(
                     "token-id", userSession.clientId);
               if (tokenId != null) {
                  // Request attributes carry these values to Oauth2LogoutRequestHandler, which
                  // reads token-id and logout_url.
                  request.setAttribute("token-id", tokenId);
               }

               Object providerInfo = SessionUtil.getData("VcIdpInfo",
                     userSession.clientId);
               if (providerInfo != null) {
                  Oauth2Util.setProviderLogoutAttributes(request, providerInfo);
               }

               String idpId = (String) SessionUtil.getData(
                     "idp.id", userSession.clientId);
               if (idpId != null) {
                  request.setAttribute("idp", idpId);
               }
            }
            _oAuth2LogoutRequestHandler.handleRequest(request, response);
         } catch (Exception e) {
            _logger.error("Not able to handle Oauth2 logout request.", e);
            // If the logout fails, then report error
            errorMessage = Util.getLocalizedString("oauth2.logoutRequestError");
         }

         // If logout error occurred, then send error response and finish
         if (StringUtils.isNotEmpty(errorMessage)) {
            // Reached only after an exception. A successful OAuth2 logout has already sent its
            // redirect.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
         }
      } else {
         // A local provider is handed to the Websso handler without any of the attributes above.
         _webssoLogoutRequestHandler.handleRequest(request, response);
      }
   }
}
