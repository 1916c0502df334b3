/*
 * Starts a WebSSO login by first checking login connectivity and an optional cap on active
 * sessions. It then refreshes the SP metadata and records a fresh random id in the RequestCache. A
 * signed, renewable, delegable authentication request carrying that id as relay state is then
 * sent. A few optional query parameters of the incoming request are forwarded to the SSO server.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.SsoRequestSettings;
import com.vmware.identity.websso.client.endpoint.SsoRequestSender;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

/**
 * Performs the login handshake for WebSSO authentication.
 * 1) forwards user to SSO server
 * 2) entities of type {@link SsoRequestSender} & {@link MetadataGenerator} is used to establish the token exchange
 * On failure an error response with status 400 is sent.
 */
public class WebssoLoginRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(WebssoLoginRequestHandler.class);
   private final SsoRequestSender _ssoRequestSender;
   private final MetadataGenerator _metadataGenerator;
   private final ConfigurationService _configurationService;
   /**
    * Each login's relay-state id is put here with its creation time, so its age can be checked
    * when it comes back.
    */
   private final RequestCache _requestCache;
   private final ClientCapabilitiesService _clientCapabilitiesService;

   @Autowired
   public WebssoLoginRequestHandler(SsoRequestSender ssoRequestSender,
         MetadataGenerator metadataGenerator,
         ConfigurationService configurationService,
         RequestCache requestCache,
         ClientCapabilitiesService clientCapabilitiesService) {
      _ssoRequestSender = ssoRequestSender;
      _metadataGenerator = metadataGenerator;
      _configurationService = configurationService;
      _requestCache = requestCache;
      _clientCapabilitiesService = clientCapabilitiesService;
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      try {
         _logger.info("Received WebSSO login request");
         // A failed check ends with 400 before any metadata or cache work, so a rejected request
         // leaves no cache entry.
         if (!Oauth2Util.validateLoginConnectivityCheckResult(_clientCapabilitiesService, request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, Util.getLocalizedString("error.badReferrer"));
            return;
         }

         // A limit of 0 or less disables the cap. Example: with a limit of 50, a login is refused
         // once 50 sessions exist, because the check is count >= limit.
         int sessionLimit = PropertyUtil.getIntProperty(_configurationService, "sso.active.sessions.max", 0);
         int sessionCount = SessionUtil.getSessionCount();
         if (sessionLimit > 0 && sessionCount >= sessionLimit) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, Util.getLocalizedString("error.sessionLimitExceeded"));
            return;
         }

         _metadataGenerator.processMetadata(request);
         String guid = UUID.randomUUID().toString();
         // The id is cached before the request is sent; if the user never returns, the sweep
         // thread removes it after the cache timeout.
         _requestCache.put(guid);

         String spAlias = _metadataGenerator.getSpAlias(request);
         _logger.info("SP alias for the login request is " + spAlias);
         SsoRequestSettings ssoRequestSettings = new SsoRequestSettings(
               spAlias,
               "csp_ngc");
         ssoRequestSettings.setIsSigned(true);
         ssoRequestSettings.setRelayState(guid);
         ssoRequestSettings.setIsRenewable(true);
         ssoRequestSettings.setIsDelegable(true);
         // An empty map is not set on the settings, so no extra parameters are sent when none were
         // given.
         Map<String, List<String>> extraQueryParams = getExtraQueryParams(request);
         if (!extraQueryParams.isEmpty()) {
            ssoRequestSettings.setExtraQueryParams(extraQueryParams);
         }

         _logger.info("Sending authentication request to the SSO server");
         _ssoRequestSender.sendRequest(ssoRequestSettings, response);
      } catch (Exception e) {
         _logger.error(e);
         String errorMessage = String.format(
               Util.getLocalizedString("websso.authRequestError"), e.getMessage());
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
      }
   }

   /**
    * Copies only the three known parameters, each as a one-element list; a repeated parameter
    * contributes only the value getParameter returns.
    */
   private Map<String, List<String>> getExtraQueryParams(HttpServletRequest request) {
      Map<String, List<String>> extraQueryParams = new HashMap<String, List<String>>();
      String username = request.getParameter("prefilledUsername");
      if (username != null) {
         extraQueryParams.put("prefilledUsername", new ArrayList<String>(Arrays.asList(username)));
      }
      String discovery = request.getParameter("discovery");
      if (discovery != null) {
         extraQueryParams.put("discovery", new ArrayList<String>(Arrays.asList(discovery)));
      }
      String isConsentChecked = request.getParameter("isConsentChecked");
      if (isConsentChecked != null) {
         extraQueryParams.put("isConsentChecked", new ArrayList<String>(Arrays.asList(isConsentChecked)));
      }
      return extraQueryParams;
   }
}
