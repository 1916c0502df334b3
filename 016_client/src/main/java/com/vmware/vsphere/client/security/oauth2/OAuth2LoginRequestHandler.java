/*
 * Starts the OAuth2 authorization-code flow for a provider chosen earlier by LoginRequestHandler.
 * handleRequest first rejects the request unless its recorded connectivity check result validates
 * and the local node's configured OAuth2 response endpoint equals the path this client serves. It
 * then reads the provider info from the session, stores a fresh random state value there, builds
 * the request parameters from the OAuth2 or OIDC configuration, and passes them to Oauth2Helper.
 * Only the OIDC path adds login_hint and prompt from the incoming request, and an exception
 * anywhere in the flow ends in a 400 with a localized message.
 */
package com.vmware.vsphere.client.security.oauth2;

import com.vmware.skyscraper.oauth2.common.Oauth2AuthCodeRequestParams;
import com.vmware.skyscraper.oauth2.common.Oauth2Helper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vcenter.identity.VcIdentity;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

/**
 * Sends OAuth 2 authorization request.
 *
 */

public class OAuth2LoginRequestHandler implements HttpRequestHandler {
   private static final Log _logger =
         LogFactory.getLog(OAuth2LoginRequestHandler.class);
   private final VcIdentity _vcIdentity;
   private final ClientCapabilitiesService _clientCapabilitiesService;

   /**
    * Arguments are stored unchecked; a null shows up only when handleRequest uses it, where the
    * catch turns it into a 400.
    */
   @Autowired
   public OAuth2LoginRequestHandler(VcIdentity vcIdentity,
         ClientCapabilitiesService clientCapabilitiesService) {
      _vcIdentity = vcIdentity;
      _clientCapabilitiesService = clientCapabilitiesService;
   }

   /*
    * (non-Javadoc)
    * @see org.springframework.web.HttpRequestHandler#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      _logger.info("Received OAuth2 login request, forwarding to the server");
      try {

         // Relies on the result LoginRequestHandler records on the request with
         // Oauth2Util.setLoginConnectivityCheckResult; a failing check ends here with 400.
         if (!Oauth2Util.validateLoginConnectivityCheckResult(_clientCapabilitiesService, request)) {
            response.sendError(
                  HttpServletResponse.SC_BAD_REQUEST,
                  Util.getLocalizedString("error.badReferrer"));
            return;
         }

         InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
         String oauth2ResponseEndpoint = _vcIdentity.get(invConfig).getOauth2ResponseEndpoint();
         // The identity service must be set to redirect back to exactly this path. Any other
         // value, including null, stops the flow before a state is created.
         boolean isRedirectPathsMatching = "/ui/login/oauth2/authcode".equals(oauth2ResponseEndpoint);

         if (!isRedirectPathsMatching) {
            StringBuilder endpointValidationMsgBuilder = new StringBuilder("redirect uris are not matching. ");
            endpointValidationMsgBuilder
                  .append("Expected : ")
                  .append("/ui/login/oauth2/authcode")
                  .append(" Actual : ")
                  .append(oauth2ResponseEndpoint);
            _logger.error(endpointValidationMsgBuilder.toString());
            // Answers 400 through Oauth2Util.handleError and returns instead of throwing, so the
            // generic catch below does not send a second error.
            Oauth2Util.handleError(
                  response,
                  endpointValidationMsgBuilder.toString(),
                  "oauth2.authRequestError",
                  HttpServletResponse.SC_BAD_REQUEST);
            return;
         }

         final HttpSession session = request.getSession();
         // Put there by LoginRequestHandler.setSessionData. Without it, for instance in a fresh
         // session, the IllegalStateException is caught below and becomes a 400.
         ProvidersTypes.Info providerInfo = (ProvidersTypes.Info) session.getAttribute(
               "VcIdpInfo");
         if (providerInfo == null) {
            throw new IllegalStateException("Provider info in the session is null");
         }

         // Stored before the parameters are built, because both builders read the state back with
         // getSession(false), which finds the session obtained just above.
         String state = UUID.randomUUID().toString();
         session.setAttribute("oauth-state", state);

         Oauth2AuthCodeRequestParams authCodeRequestParams;
         // Any tag other than Oauth2 or Oidc, including null, throws and ends as a 400.
         if (providerInfo.getConfigTag() == ProvidersTypes.ConfigType.Oauth2) {
            authCodeRequestParams = buildAuthCodeRequestParams(providerInfo.getOauth2(), request);
         } else if (providerInfo.getConfigTag() == ProvidersTypes.ConfigType.Oidc) {
            authCodeRequestParams = buildAuthCodeRequestParams(providerInfo.getOidc(), request);
         } else {
            throw new IllegalStateException("Unspported provider type: " + (providerInfo.getConfigTag() != null ? providerInfo.getConfigTag().name() : null));
         }

         _logger.info("Invoking Oauth2Helper with the AuthCodeReqParams as " + authCodeRequestParams);
         new Oauth2Helper().handleAuthorizationCodeRequest(request, response, authCodeRequestParams);
      } catch (Exception e) {
         _logger.error("Oauth2 authorization code request failed.", e);
         response.sendError(
               HttpServletResponse.SC_BAD_REQUEST,
               Util.getLocalizedString("oauth2.loginRequestError"));
      }
   }

   /**
    * Example: a provider with no auth query params produces parameters carrying only state, base
    * URL, client id and redirect URI, since MapUtils.isNotEmpty skips a null or empty map.
    * Validate.notNull throws NullPointerException with the given message.
    */
   private Oauth2AuthCodeRequestParams buildAuthCodeRequestParams(
         final ProvidersTypes.Oauth2Info oauth2Info,
         final HttpServletRequest request) {
      Validate.notNull(oauth2Info, "OAuth2 info must not be null");

      String state = (String) request.getSession(false).getAttribute(
            "oauth-state");
      Oauth2AuthCodeRequestParams.Oauth2AuthCodeRequestParamsBuilder authCodeParamsBuilder
         = Oauth2AuthCodeRequestParams.builder();

      authCodeParamsBuilder
            .state(state)
            .baseUrl(oauth2Info.getAuthEndpoint().toString())
            .clientId(oauth2Info.getClientId())
            .redirectUri(Oauth2UrlUtil.getAuthCodeRedirectUrl(request));

      final Map<String, List<String>> extraQueryParams = oauth2Info.getAuthQueryParams();

      if (MapUtils.isNotEmpty(extraQueryParams)) {
         authCodeParamsBuilder.extraQueryParams(extraQueryParams);
      }

      return authCodeParamsBuilder.build();
   }

   /**
    * Same as the OAuth2 overload, except that login_hint and prompt from the request may first be
    * merged into the extra query params.
    */
   private Oauth2AuthCodeRequestParams buildAuthCodeRequestParams(
         final ProvidersTypes.OidcInfo oidcInfo,
         final HttpServletRequest request) {
      Validate.notNull(oidcInfo, "OIDC info must not be null");

      String state = (String) request.getSession(false).getAttribute(
            "oauth-state");
      Oauth2AuthCodeRequestParams.Oauth2AuthCodeRequestParamsBuilder authCodeParamsBuilder
         = Oauth2AuthCodeRequestParams.builder();

      authCodeParamsBuilder
            .state(state)
            .baseUrl(oidcInfo.getAuthEndpoint().toString())
            .clientId(oidcInfo.getClientId())
            .redirectUri(Oauth2UrlUtil.getAuthCodeRedirectUrl(request));

      Map<String, List<String>> extraQueryParams = oidcInfo.getAuthQueryParams();
      // May write into the map returned by the provider info or, when that map is null, into a new
      // HashMap.
      extraQueryParams = appendLoginHintParam(request, extraQueryParams);
      if (MapUtils.isNotEmpty(extraQueryParams)) {
         authCodeParamsBuilder.extraQueryParams(extraQueryParams);
      }

      return authCodeParamsBuilder.build();
   }

   /**
    * Adds login_hint only when the request parameter is not blank, and only then considers prompt.
    * Example: login_hint "a b" with prompt "login" yields login_hint ["a+b"] and prompt ["login"],
    * while a prompt without a login_hint is ignored. An existing login_hint entry from the
    * provider configuration is replaced.
    */
   private Map<String, List<String>> appendLoginHintParam(
         final HttpServletRequest request, Map<String, List<String>> extraQueryParams) {

      Validate.notNull(request, "Request must not be null");

      String loginHint = request.getParameter("login_hint");

      if (StringUtils.isNotBlank(loginHint)) {
         List<String> loginHintParam = new ArrayList<>();

         try {
            // URLEncoder uses form encoding, so spaces become "+" and reserved characters become
            // percent escapes.
            String encodedLoginHint = URLEncoder.encode(loginHint, StandardCharsets.UTF_8.name());
            loginHintParam.add(encodedLoginHint);
         } catch (UnsupportedEncodingException e) {
            _logger.error("Login hint: " + loginHint + "can not be encoded", e);
            // If encoding fails, the raw value is logged and sent as is.
            loginHintParam.add(loginHint);
         }

         if (extraQueryParams == null) {
            extraQueryParams = new HashMap<>();
         }

         extraQueryParams.put("login_hint", loginHintParam);

         extraQueryParams = appendPromptParam(request, extraQueryParams);
      }

      return extraQueryParams;
   }

   /**
    * Follows appendLoginHintParam: a non-blank prompt is encoded, wrapped in a one-element list,
    * and replaces any existing prompt entry. A blank or missing prompt returns the map, possibly
    * null, as given.
    */
   private Map<String, List<String>> appendPromptParam(
         final HttpServletRequest request, Map<String, List<String>> extraQueryParams) {

      Validate.notNull(request, "Request must not be null");

      String promptValue = request.getParameter("prompt");

      if (StringUtils.isNotBlank(promptValue)) {
         List<String> promptParam = new ArrayList<>();

         try {
            String encodedPromptValue = URLEncoder.encode(promptValue, StandardCharsets.UTF_8.name());
            promptParam.add(encodedPromptValue);
         } catch (UnsupportedEncodingException e) {
            _logger.error("Prompt value: " + promptValue + "can not be encoded", e);
            promptParam.add(promptValue);
         }

         if (extraQueryParams == null) {
            extraQueryParams = new HashMap<>();
         }

         extraQueryParams.put("prompt", promptParam);
      }

      return extraQueryParams;
   }
}
