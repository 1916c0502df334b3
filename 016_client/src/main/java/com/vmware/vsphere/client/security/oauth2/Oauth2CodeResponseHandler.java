/*
 * Completes the login redirect that carries an OAuth2 or OIDC authorization code. It checks the
 * returned state against the session and posts the code to the provider's token endpoint, routed
 * through a sidecar URL. It then stores the resulting tokens and expiry in the HTTP session and
 * exchanges the access and id tokens for a SAML token through the token exchange service. The SAML
 * token is parsed against the local SSO domain's STS issuer certificates, with one retry after
 * refreshing them, and passed to the logon processor. The session must already hold "oauth-state"
 * and "VcIdpInfo" before this handler runs. InvalidGrant, InvalidTokenException and runtime
 * failures all end in a 400 response with a localized message.
 */
package com.vmware.vsphere.client.security.oauth2;

import com.vmware.skyscraper.oauth2.common.Oauth2AuthTokenRequestParams;
import com.vmware.skyscraper.oauth2.common.Oauth2CommonUtility;
import com.vmware.skyscraper.oauth2.common.Oauth2Helper;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vcenter.tokenservice.InvalidGrant;
import com.vmware.vcenter.tokenservice.TokenExchange;
import com.vmware.vcenter.tokenservice.TokenExchangeTypes;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.oauth2.common.Oauth2TrustManager;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Authorization code exchange handler receives a code and states
 * This class will get an auth access token in exchange of authorization code using
 * CSP API call and then proceeds with getting a saml token in exchange with an
 * id token using vCenter CM token exchange API call.
 *
 */
public class Oauth2CodeResponseHandler implements HttpRequestHandler {

   private static final Log _logger
      = LogFactory.getLog(Oauth2CodeResponseHandler.class);
   private final TokenExchange _tokenExchange;
   private final Oauth2LogonProcessor _logonProcessor;
   private final SsoService _ssoService;
   private final Oauth2TrustManager _oauth2TrustManager;
   private final SidecarUrlService _sidecarUrlService;
   private final ClientCapabilitiesService _clientCapabilitiesService;
   /**
    * Read once at construction and used only by getSidecarCa to choose which certificate authority
    * the sidecar URL is built with.
    */
   private final boolean _isVmc;

   public Oauth2CodeResponseHandler(final SsoService ssoService,
                             final Oauth2LogonProcessor logonProcessor,
                             final TokenExchange tokenExchange,
                             final FeatureStateService featureStateService,
                             final Oauth2TrustManager oauth2TrustManager,
                             final SidecarUrlService sidecarUrlService,
                             final ConfigurationService configurationService,
                             final ClientCapabilitiesService clientCapabilitiesService) {
      _ssoService = ssoService;
      _logonProcessor = logonProcessor;
      _tokenExchange = tokenExchange;
      _oauth2TrustManager = oauth2TrustManager;
      _sidecarUrlService = sidecarUrlService;
      _clientCapabilitiesService = clientCapabilitiesService;
      // A missing "vmc.mode" property counts as false, so the VECS authority is chosen.
      _isVmc = PropertyUtil.getBooleanProperty(
            configurationService, "vmc.mode", false);
   }

   @Override
   public void handleRequest(final HttpServletRequest request,
                             final HttpServletResponse response)
         throws ServletException, IOException {
      _logger.info("Received an Oauth2 Authorization code. Processing it now" +
            " for Auth Token and exchange...");

      try {
         ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> tokenResponse =
               acquireAuthTokenByCode(request, response);

         // Any status other than 200 is turned into a RuntimeException, which the catch below
         // converts into a 400 response.
         if (tokenResponse.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Failed to exchange authorization code to JWTToken");
         }

         Oauth2CommonUtility.Oauth2AuthTokenResponse authResponse = tokenResponse.getBody();

         if (_logger.isDebugEnabled()) {
            _logger.debug("Oauth Response is " + authResponse);
         }

         // These attributes are written before the SAML exchange, so they stay in the session even
         // when the later exchange or parsing fails.
         String token  = authResponse.getCspAuthToken();
         HttpSession session = request.getSession();
         session.setAttribute("csp-auth-token", token);
         session.setAttribute("refresh-token", authResponse.getCspRefreshToken());
         session.setAttribute("token-id", authResponse.getIdToken());
         long now = System.currentTimeMillis();
         // expiresIn is in seconds and is stored as an absolute epoch time in milliseconds; for
         // example, expiresIn 1800 at time T is stored as T + 1,800,000.
         session.setAttribute("token-expires-at", now + TimeUnit.SECONDS.toMillis(authResponse.getExpiresIn()));

         // The SAML exchange needs both the access token and the id token from this response;
         // generateSamlToken then validates the returned token's signature.
         TokenExchangeTypes.Info info = exchangeJwtTokenForSamlToken(authResponse);
         SamlToken samlToken = generateSamlToken(info);

         // forward cookies to login success handler
         if (samlToken != null) {
            _logonProcessor.authenticationSuccess(samlToken, request,
                  response);
         }
      } catch (InvalidGrant | InvalidTokenException e) {
         _logger.error("Oauth2 Access Token assertion failed", e);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, Util.getLocalizedString("oauth2.loginRequestError"));
      } catch (RuntimeException e) {
         _logger.error("Oauth2 Authorization code assertion failed", e);
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, Util.getLocalizedString("oauth2.loginRequestError"));
      }
   }

   /**
    * Checks the callback against the session, picks the provider configuration stored there,
    * builds the token request and sends it. Missing code, state mismatch, missing provider info or
    * an unknown provider type all throw runtime exceptions before any network call is made.
    */
   private ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> acquireAuthTokenByCode(
           final HttpServletRequest request,
           final HttpServletResponse response) {
      Validate.notNull(request, "request cannot be null");

      // Validate authorization code received from oauth2.
      String authorizationCode = request.getParameter("code");
      Validate.notNull(authorizationCode, "oauth2 authorization code cannot be null");
      HttpSession session = request.getSession();

      String state = request.getParameter("state");
      String stateSessionParam = (String) session.getAttribute("oauth-state");
      if (_logger.isDebugEnabled()) {
         _logger.debug("state param from URl: " + state);
         _logger.debug("state param from session: " + stateSessionParam);
      }
      // The request is rejected unless the session holds a state and the URL state equals it
      // exactly; a missing session state fails even when the URL also has no state.
      if (stateSessionParam == null || !stateSessionParam.equals(state)) {
         _logger.warn("state parameter passed in URL is different from that stored in session");
         throw new IllegalStateException(
               "state parameter passed in URL does not match the session state");
      }
      ProvidersTypes.Info providerInfo = (ProvidersTypes.Info) session.getAttribute("VcIdpInfo");

      if (Objects.isNull(providerInfo)) {
         throw new IllegalStateException("Provider info in the session is null");
      }

      Oauth2AuthTokenRequestParams authTokenRequestParams;
      // OAuth2 and OIDC providers use separate overloads that build identical parameters from
      // their own info types.
      if (providerInfo.getConfigTag() == ProvidersTypes.ConfigType.Oauth2) {
         authTokenRequestParams = buildAuthTokenRequestParams(authorizationCode, providerInfo.getOauth2(), request);
      } else if (providerInfo.getConfigTag() == ProvidersTypes.ConfigType.Oidc) {
         authTokenRequestParams =
               buildAuthTokenRequestParams(authorizationCode, providerInfo.getOidc(), request);
      } else {
         // A null config tag still reaches this branch, and the message then ends with "null".
         throw new IllegalStateException("Unspported provider type: " +
                 (Objects.nonNull(providerInfo.getConfigTag()) ? providerInfo.getConfigTag().name() : null));
      }
      _logger.info("Invoking Oauth2Helper with the AuthTokenRequestParams..");
      if (_logger.isDebugEnabled()) {
         StringBuilder logMessage =
                 new StringBuilder("Invoking Oauth2Helper with the AuthTokenRequestParams with baseURl: ")
                         .append(authTokenRequestParams.getBaseUrl())
                         .append(" grantType: ")
                         .append(authTokenRequestParams.getGrantType())
                         .append(" redirectUri: ")
                         .append(authTokenRequestParams.getRedirectUri())
                         .append(" extraQueryParams: ")
                         .append(authTokenRequestParams.getExtraQueryParams());
         _logger.debug(logMessage);
      }
      Oauth2Helper helper = new Oauth2Helper();
      // With sidecar URLs enabled, the helper sends the request with its own client; otherwise a
      // RestTemplate is built with the value 3, the shared exponential backoff period and a trust
      // manager reloaded on every call.
      if (_sidecarUrlService.sidecarUrlsEnabled()) {
         ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> tokenResponse =
               helper.handleAuthTokenRequest(request, response, authTokenRequestParams);
         return tokenResponse;
      }
      RestTemplate restTemplate = Oauth2Helper.getOauthRestTemplate(3, Oauth2Util.REST_CLIENT_EXPONENTIAL_BACKOFF_PERIOD,
            _oauth2TrustManager.reloadOauth2TrustManager());
      ResponseEntity<Oauth2CommonUtility.Oauth2AuthTokenResponse> tokenResponse =
            helper.handleAuthTokenRequest(request, response, authTokenRequestParams,
                  restTemplate);
      return tokenResponse;
   }

   /**
    * Sends a token exchange request with the access token as subject and the id token as actor,
    * asking for a SAML 2 token. Both tokens must be non-null, or Validate throws before any call
    * is made.
    */
   private TokenExchangeTypes.Info exchangeJwtTokenForSamlToken(
         final Oauth2CommonUtility.Oauth2AuthTokenResponse oauthToken)
         throws InvalidGrant {
      Validate.notNull(oauthToken.getCspAuthToken(), "oauth2 access token should not be null");
      Validate.notNull(oauthToken.getIdToken(), "oauth2 id token should not be null");

      TokenExchangeTypes.ExchangeSpec spec = new TokenExchangeTypes.ExchangeSpec();
      spec.setGrantType("urn:ietf:params:oauth:grant-type:token-exchange");
      spec.setSubjectToken(oauthToken.getCspAuthToken());
      spec.setSubjectTokenType("urn:ietf:params:oauth:token-type:access_token");
      spec.setActorToken(oauthToken.getIdToken());
      spec.setActorTokenType("urn:ietf:params:oauth:token-type:id_token");
      spec.setRequestedTokenType("urn:ietf:params:oauth:token-type:saml2");
      // The exchange is invoked on the local node rather than a remote endpoint.
      InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
      return _tokenExchange.exchange(spec, invConfig);
   }

   /**
    * The exchange result's access token field holds a Base64-encoded SAML token. It is decoded
    * with the platform default charset and parsed against the STS issuer certificates of the local
    * SSO domain. If the first parse fails, the certificates are refreshed once and parsing is
    * retried; a second failure propagates InvalidTokenException to handleRequest.
    */
   private SamlToken generateSamlToken(final TokenExchangeTypes.Info info)
         throws InvalidTokenException {
      // This Validate comes from the older commons-lang package and throws
      // IllegalArgumentException, which handleRequest handles as a RuntimeException.
      org.apache.commons.lang.Validate.notNull(info, "TokenExchange info should not be null");

      // Invalid Base64 makes decode throw IllegalArgumentException, which also results in a 400.
      String decodedToken = new String(Base64.getDecoder().decode(info.getAccessToken()));
      SsoDomain localDomain = SsoDomainHelper.getLocal();
      X509Certificate[] certs = _ssoService.getStsIssuersCertificates(localDomain);
      SamlToken token = null;
      try {
         token = new DefaultTokenFactory().parseToken(decodedToken, certs);
      } catch (InvalidTokenException ex) {
         _logger.warn("Saml token validation failed. Refreshing STS certificates and retrying.");

         X509Certificate[] refreshedCerts = _ssoService.refreshStsIssuersCertificates(localDomain);
         token = new DefaultTokenFactory().parseToken(decodedToken, refreshedCerts);
         _logger.info("Saml token successfully validated after STS certificates refresh.");
      }

      return token;
   }

   /**
    * The state is re-read from the request, which acquireAuthTokenByCode has already matched
    * against the session. The token endpoint is rewritten by getSidecarUrl, and the redirect URI
    * is derived from the current request.
    */
   private Oauth2AuthTokenRequestParams buildAuthTokenRequestParams(
         final String authorizationCode,
         final ProvidersTypes.Oauth2Info oauth2Info,
         final HttpServletRequest request) {
      Validate.notNull(oauth2Info, "OAuth2 info must not be null");

      String state = request.getParameter("state");

      Oauth2AuthTokenRequestParams.Oauth2AuthTokenRequestParamsBuilder authTokenReqParamsBuilder =
              Oauth2AuthTokenRequestParams.builder();

      authTokenReqParamsBuilder.authorizationCode(authorizationCode).state(state)
              .clientId(oauth2Info.getClientId())
              .clientSecret(oauth2Info.getClientSecret())
              .mediaType(MediaType.APPLICATION_FORM_URLENCODED)
              .baseUrl(getSidecarUrl(oauth2Info.getTokenEndpoint()).toString())
              .grantType("authorization_code")
              .redirectUri(Oauth2UrlUtil.getAuthCodeRedirectUrl(request));
      return authTokenReqParamsBuilder.build();
   }
   private Oauth2AuthTokenRequestParams buildAuthTokenRequestParams(
           final String authorizationCode,
           final ProvidersTypes.OidcInfo oidcInfo,
           final HttpServletRequest request) {
      // The OIDC overload differs from the OAuth2 one only in the info type it reads the client
      // credentials and token endpoint from.
      Validate.notNull(oidcInfo, "OIDC info must not be null");

      String state = request.getParameter("state");

      Oauth2AuthTokenRequestParams.Oauth2AuthTokenRequestParamsBuilder authTokenReqParamsBuilder =
              Oauth2AuthTokenRequestParams.builder();

      authTokenReqParamsBuilder.authorizationCode(authorizationCode).state(state)
              .clientId(oidcInfo.getClientId())
              .clientSecret(oidcInfo.getClientSecret())
              .mediaType(MediaType.APPLICATION_FORM_URLENCODED)
              .baseUrl(getSidecarUrl(oidcInfo.getTokenEndpoint()).toString())
              .grantType("authorization_code")
              .redirectUri(Oauth2UrlUtil.getAuthCodeRedirectUrl(request));
      return authTokenReqParamsBuilder.build();
   }
   /**
    * When CSP OIDC federation and sidecar URLs are both enabled, the endpoint becomes a CSP
    * localhost URL. In every other case, including sidecar URLs being disabled, the sidecar
    * service builds the URL with the authority from getSidecarCa.
    */
   private URI getSidecarUrl(final URI url) {
      if (_clientCapabilitiesService.isCspOidcFederationEnabled() && _sidecarUrlService.sidecarUrlsEnabled()) {
         return Oauth2UrlUtil.getCspLocalhostUrl(url);
      }
      return _sidecarUrlService.createSidecarUrl(url, getSidecarCa());
   }

   private SidecarUrlService.CertificateAuthority getSidecarCa() {
      // VECS outside VMC mode, the OS authority in VMC mode.
      return !_isVmc ? SidecarUrlService.CertificateAuthority.VECS
                     : SidecarUrlService.CertificateAuthority.OS;
   }
}
