/*
 * Decides, per login request, whether the user is refused, sent to WebSSO, or sent down the
 * OAuth2/OIDC path. handleRequest first applies the subscription login restriction and records the
 * connectivity result on the request. It then routes idp=local to WebSSO, looks up the default
 * identity provider, and falls back to WebSSO when none exists. With a provider, setSessionData
 * stores it in the session for OAuth2LoginRequestHandler to read, so it must run before that
 * handler; the request then goes straight to that handler in the VMC cases, or to the sign-in
 * landing page, which may first redirect to the system PNID host. The PNID is fetched lazily and
 * cached in a volatile field shared by all requests.
 */
package com.vmware.vsphere.client.security.oauth2;

import com.vmware.af.VmAfClient;
import com.vmware.vcenter.identity.Providers;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.http.HttpUtil;
import com.vmware.vsphere.client.security.oauth2.subscription.BreakGlassVerificationCodeStore;
import com.vmware.vsphere.client.security.oauth2.subscription.ConnectivityCheckResultPoster;
import com.vmware.vsphere.client.security.oauth2.subscription.LoginRestrictionChecker;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.security.websso.WebssoLoginRequestHandler;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.HttpRequestHandler;

/**
 * Handles the multi login request.
 * It is responsible to decide which service (WebSSO or OAuth2) login
 * request should be processed.
 */
public class LoginRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(LoginRequestHandler.class);

   private static final String FMT_SIGNIN_URL = "/ui/signin";

   private static final String FMT_DISCOVERY_URL = "/ui/discovery";
   
   private final WebssoLoginRequestHandler _webssoLoginRequestHandler;
   private final OAuth2LoginRequestHandler _oauth2LoginRequestHandler;
   private final FeatureStateService _featureStateService;
   private final Providers _identityProviders;
   private final ClientCapabilitiesService _clientCapabilities;
   private final ConnectivityCheckResultPoster _connectivityCheckResultPoster;
   private final BreakGlassVerificationCodeStore _breakGlassVerificationCodeStore;
   private final boolean _isVmc;
   private final boolean _isLocalDevSetup;
   private final LoginRestrictionChecker _loginRestrictionChecker;

   // Lazy init update once
   private volatile String _systemPnid;

   public LoginRequestHandler(
         final WebssoLoginRequestHandler webssoLoginRequestHandler,
         final OAuth2LoginRequestHandler oauth2LoginRequestHandler,
         final Providers identityProviders,
         final FeatureStateService featureStateService,
         final ConfigurationService configurationService,
         final ClientCapabilitiesService clientCapabilities,
         final LoginRestrictionChecker loginRestrictionChecker,
         final ConnectivityCheckResultPoster connectivityCheckResultPoster,
         final BreakGlassVerificationCodeStore breakGlassVerificationCodeStore) {

      // Validate.notNull throws NullPointerException, so construction fails at once on any missing
      // collaborator.
      Validate.notNull(webssoLoginRequestHandler);
      Validate.notNull(oauth2LoginRequestHandler);
      Validate.notNull(identityProviders);
      Validate.notNull(featureStateService);
      Validate.notNull(configurationService);
      Validate.notNull(clientCapabilities);
      Validate.notNull(loginRestrictionChecker);
      Validate.notNull(connectivityCheckResultPoster);
      Validate.notNull(breakGlassVerificationCodeStore);

      _webssoLoginRequestHandler = webssoLoginRequestHandler;
      _oauth2LoginRequestHandler = oauth2LoginRequestHandler;
      _identityProviders = identityProviders;
      _featureStateService = featureStateService;
      // Both flags are read once here and default to false when the property is absent;
      // configurationService itself is not kept.
      _isVmc = PropertyUtil.getBooleanProperty(configurationService, "vmc.mode", false);
      _isLocalDevSetup = PropertyUtil.getBooleanProperty(configurationService, "local.development", false);
      _clientCapabilities = clientCapabilities;
      _loginRestrictionChecker = loginRestrictionChecker;
      _connectivityCheckResultPoster = connectivityCheckResultPoster;
      _breakGlassVerificationCodeStore = breakGlassVerificationCodeStore;
   }


   /**
    *  Sends request from login page to the appropriate service
    */
   @Override
   public void handleRequest(
         HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      _logger.info("Received Multi login request");

      // Set before any routing so the login response is not cached, whichever branch handles it.
      response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");

      // The remote address may be null; it is passed on for the break-glass code lookup and for
      // logging.
      if (shouldApplySubscriptionLoginRestriction(HttpUtil.getRemoteAddress(request))) {
         // Records a failing result before forwarding; OAuth2LoginRequestHandler checks this
         // through Oauth2Util.validateLoginConnectivityCheckResult and answers 400 when it fails.
         Oauth2Util.setLoginConnectivityCheckResult(_clientCapabilities, request, false);
         request.setAttribute("referer", this.getClass().getCanonicalName());
         request.setAttribute("viewMode", "loginNotAllowed");
         // Forward, not redirect, so the referer and viewMode attributes reach the sign-in page
         // within the same request.
         request.getRequestDispatcher(FMT_SIGNIN_URL).forward(request, response);
         return;
      }

      Oauth2Util.setLoginConnectivityCheckResult(_clientCapabilities, request, true);

      final String idpValue = request.getParameter("idp");
      // equalsIgnoreCase on a null parameter gives false, so a request without idp continues to
      // the provider lookup.
      final Boolean isIdpLocal = "local".equalsIgnoreCase(idpValue);

      if (isIdpLocal) {
         _webssoLoginRequestHandler.handleRequest(request, response);
         return;
      }

      ProvidersTypes.Info info = null;
      try {
         // A lookup failure ends with 500. A null provider, meaning no OAuth2 or OIDC provider is
         // configured, is not an error and falls back to WebSSO below.
         info = Oauth2Util.findDefaultProvider(_identityProviders);
      } catch (Exception e) {
         _logger.error("An error occurred while fetching providers", e);
         response.sendError(
               HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
               Util.getLocalizedString("oauth2.findProviderError"));
         return;
      }

      if (info != null) {
         try {
            // Stores the raw idp parameter, possibly null, as the provider id.
            setSessionData(request, idpValue, info);
            if (skipLandingPage(idpValue)) {
               _oauth2LoginRequestHandler.handleRequest(request, response);
            } else {
               showLandingPage(request, response);
            }
         } catch (Exception e) {
            _logger.error("An error occurred while processing OAuth 2 login request", e);
            response.sendError(
                  HttpServletResponse.SC_BAD_REQUEST,
                  Util.getLocalizedString("oauth2.loginRequestError"));
         }
      } else {
         _logger.warn("There are no OAuth2 or OIDC identity providers available, forwarding to WebSSO");
         _webssoLoginRequestHandler.handleRequest(request, response);
      }
   }

   /**
    * Returns true only when the subscription restriction capability is on, the checker reports
    * DENIED, and no break-glass verification code exists for this remote address. Example: DENIED
    * with no code logs the result, posts a connectivity event asynchronously and returns true.
    * DENIED with a code returns false early, skipping both the result log and the event.
    */
   private boolean shouldApplySubscriptionLoginRestriction(@Nullable String remoteAddress) {
      if (!_clientCapabilities.restrictLoginForSubscription()) {
         return false;
      }

      final LoginRestrictionChecker.LoginCheckResult loginCheckResult = _loginRestrictionChecker.check();
      final boolean applyRestriction = LoginRestrictionChecker.LoginType.DENIED == loginCheckResult.loginType;

      if (applyRestriction && _breakGlassVerificationCodeStore.hasCode(null, remoteAddress)) {
         _logger.info(
                  String.format("shouldApplySubscriptionLoginRestriction -> false, verification code exists, " +
                           "remoteAddress = %s",
                           remoteAddress));
         return false;
      }

      // Logs a copy of the check result whose last field is "N/A@" plus the address, leaving the
      // checker's own result unchanged.
      _logger.info(new LoginRestrictionChecker.LoginCheckResult(loginCheckResult.subscriptionCheckResult,
               loginCheckResult.connectivityCheckResult, loginCheckResult.loginType, "N/A@" + remoteAddress)
            .toLogString());

      if (applyRestriction) {
         // The event is posted only when login is actually refused.
         _connectivityCheckResultPoster.postConnectivityCheckEventAsync(loginCheckResult);
      }

      return applyRestriction;
   }

   private void setSessionData(
         final HttpServletRequest request, final String providerId, final ProvidersTypes.Info info) {
      final HttpSession session = request.getSession();
      session.setAttribute("VcIdpInfo", info);
      session.setAttribute("idp.id", providerId);
      Oauth2Util.setIdpDomainsInSession(request, info.getDomainNames());
   }

   private void showLandingPage(
         final HttpServletRequest request,
         final HttpServletResponse response) throws ServletException, IOException {

      // Get the server name from the request
      final String serverName = request.getServerName();

      // Get the system pnid. In case the system pnid is different than the
      // server name that is going to be used for redirect
      final String systemPnid = getSystemPnid();
      // Redirects only when a PNID is known, this is not a local development setup, and the host
      // the browser used differs from the PNID, ignoring case. For example, a request that reached
      // the server by IP address while the PNID is a host name is sent to the PNID URL. A blank
      // redirect URL falls through to the sign-in page.
      if (StringUtils.isNotBlank(systemPnid) && !_isLocalDevSetup && !serverName.equalsIgnoreCase(systemPnid)) {
         final String redirectUrl = Oauth2UrlUtil.getRedirectUrlWithPnid(request, systemPnid);
         if (StringUtils.isNotBlank(redirectUrl)) {
            // Redirect the user to the redirectUrl with system pnid
            _logger.info("Redirecting the user to url with system pnid: " + redirectUrl);
            response.sendRedirect(redirectUrl);
            return;
         }
      }

      // Lets the sign-in page tell that the forward came from this handler.
      request.setAttribute("referer", this.getClass().getCanonicalName());
      request.getRequestDispatcher(FMT_SIGNIN_URL).forward(request, response);
   }

   /**
    * Example: in VMC mode, idp=csp skips the page, and any other idp skips it only when CSP OIDC
    * federation is disabled. Outside VMC the landing page is always shown.
    */
   private boolean skipLandingPage(final String idpValue) {
      // In VMC mode, one of the following conditions needs to be true:
      // 1) Log on directly using CSP if CSP OIDC federation is disabled
      // 2) The "csp" IDP is selected
      return _isVmc && ("csp".equalsIgnoreCase(idpValue) || !_clientCapabilities.isCspOidcFederationEnabled());
   }

   /**
    * Double-checked locking: the local copy avoids a second volatile read, and the re-read inside
    * the lock stops two threads from both querying. Returns null in local development or after a
    * failed lookup, in which case showLandingPage forwards without redirecting.
    */
   private String getSystemPnid() {
      // No need to search for system pnid for local development
      if (_isLocalDevSetup) {
         return null;
      }
      String systemPnid = _systemPnid;
      if (systemPnid == null) {
         synchronized (this) {
            systemPnid = _systemPnid;
            if (systemPnid == null) {
               try {
                  final VmAfClient vmAfClient = new VmAfClient("localhost");
                  _systemPnid = systemPnid = vmAfClient.getPNID();
               } catch (Throwable t) {
                  _logger.error("Failed to get system pnid: ", t);
               }
            }
         }
      }
      return systemPnid;
   }
}
