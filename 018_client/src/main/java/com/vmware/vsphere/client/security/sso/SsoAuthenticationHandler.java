/*
 * Authenticates a login through the SSO service and records the resulting SAML token in the HTTP
 * session. authenticate picks one of three ways to get the token: exchanging a websso token
 * already in the session, an SSPI negotiation that may take several requests and keeps a GSS
 * client in the session, or a username and password. On success, setupSessionData assigns a client
 * id and stores the token and username. On failure the root cause is mapped to a message prefixed
 * with ssoFault=, ssoPwdExpFault= or sspiChallenge= and thrown as DefaultAuthenticationException;
 * stripSsoErrorPrefix removes these prefixes. Localized SSO message sources are cached per locale
 * in a concurrent map.
 */
package com.vmware.vsphere.client.security.sso;

import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.BundleMessageSource;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.security.AuthenticationHandler;
import com.vmware.vise.security.DefaultAuthenticationException;
import com.vmware.vise.security.WebAuthenticationDetails;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerConnectionException;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.lookup.LookupServiceConnectionException;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.security.sso.exception.SsoSspiChallenge;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.security.websso.WebssoUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

public class SsoAuthenticationHandler
      implements AuthenticationHandler {

   /**
    * These three prefixes let the message receiver tell a general fault, an expired password and
    * an SSPI challenge apart; stripSsoErrorPrefix removes them.
    */
   private static final String SSO_FAULT = "ssoFault=";
   private static final String SSO_PWD_EXP_FAULT = "ssoPwdExpFault=";
   /**
    * Form parameter that carries a Base64 SSPI token; a non-empty value selects the SSPI path.
    */
   public static final String SECURITY_FORM_SSPI_TOKEN_KEY = "j_base64SspiToken";
   private static final String SSPI_CHALLENGE_ERROR = "sspiChallenge=";
   /**
    * Session attribute that keeps the GSS negotiation client between SSPI rounds.
    */
   private static final String GSS_CLIENT = "gssClient";

   private static final Log _logger = LogFactory.getLog(SsoAuthenticationHandler.class);

   /**
    * Filled lazily by getLocalizedSsoErrorMessage and shared by concurrent logins, hence the
    * concurrent map.
    */
   private ConcurrentHashMap<Locale, BundleMessageSource> _ssoMessageBundleByLocale = new ConcurrentHashMap<Locale, BundleMessageSource>();

   private SsoService _ssoService;
   private SsoEnablementChecker _ssoEnablementChecker;
   private SsoSolutionUser _ssoSolutionUser;
   /**
    * Read once at construction; an unset value gives the false default passed to parseBoolean.
    */
   private final boolean _webSsoNotificationsEnabled;

   public SsoAuthenticationHandler(ConfigurationService configurationService,
         SsoService ssoService,
         SsoEnablementChecker ssoEnablementChecker) {
      _ssoService = ssoService;
      _ssoEnablementChecker = ssoEnablementChecker;
      // Fetched once here; its logged-in token is what the websso exchange presents to the SSO
      // service.
      this._ssoSolutionUser = SsoUtil.getSolutionUser();

      String webSsoNotificationsToString = configurationService.getProperty("websso.handleLogoutNotifications");
      _webSsoNotificationsEnabled = StringUtil.parseBoolean(webSsoNotificationsToString, false);
   }

   @Override
   public void authenticate(Authentication auth) throws Exception {
      // Returns normally without touching the session when SSO is off.
      if (!_ssoEnablementChecker.isSsoEnabled()) { // Skip SSO authentication.
         _logger.debug("SSO disabled, skipping SSO authentication.");
         return;
      }

      String errorMessage;
      // Stays null if the failure happens before the request is read.
      Locale locale = null;
      try {
         // These casts assume String credentials and WebAuthenticationDetails; a
         // ClassCastException has no cause, so it ends in the generic connectionError branch
         // below.
         String principal = (String) auth.getPrincipal();
         String userPassword = (String) auth.getCredentials();
         WebAuthenticationDetails authDetails = (WebAuthenticationDetails) auth.getDetails();
         String sspiToken = authDetails.getParameter(SECURITY_FORM_SSPI_TOKEN_KEY);
         HttpServletRequest request = authDetails.getRequest();
         locale = ResourceUtil.getLocale(request);
         HttpSession session = request.getSession();

         SamlToken websoToken = (SamlToken) session.getAttribute("webSsoToken");
         TokenSpec.DelegationSpec delegationSpec = null;
         boolean needsSessionBasedDelegationToken = false;
         // A websso token already in the session turns on delegation from it, and the token spec
         // is asked for a session-based delegation token.
         if (websoToken != null) {
            delegationSpec = new TokenSpec.DelegationSpec(websoToken, true);
            needsSessionBasedDelegationToken = true;
         }

         // The same spec is used by whichever of the three acquisition paths runs.
         TokenSpec tokenSpec = SsoUtil.buildTokenSpec(28800000L, delegationSpec, needsSessionBasedDelegationToken);

         SamlToken samlToken = null;
         // The websso token takes precedence; a password login happens only when the SSPI token is
         // null or empty.
         if (websoToken != null) {
            _logger.info("Exchanging the websso token for a Hok token.");
            samlToken = _ssoService.acquireTokenByToken(_ssoSolutionUser.getLoggedInToken(), tokenSpec);
         } else if (StringUtil.isNullOrEmpty(sspiToken)) {
            String username = formatUsername(principal);
            samlToken = _ssoService.acquireToken(username, userPassword, tokenSpec);
         } else {
            _logger.info("Logging in using SSPI. Token");
            samlToken = acquireTokenBySSPI(sspiToken, tokenSpec, session);
         }

         _logger.info("New token data: start time=" + samlToken.getStartTime() + ", expiration time="+ samlToken.getExpirationTime() + ", conf.type=" + samlToken.getConfirmationType());

         // Runs only after a token was obtained, so a failed login leaves no new client id or
         // token in the session.
         setupSessionData(request, session, samlToken);

         if (websoToken != null) {
            // The websso token is also put into SessionUtil's data store, alongside the session
            // attribute it was read from.
            SessionUtil.setData("webSsoToken", websoToken);
         }

         String sessionInfo = SessionUtil.getSessionInfo(session);
         _logger.info("SSO authentication successful for " + sessionInfo);
         // Returning here skips the exception thrown after the catch block.
         return;
      } catch(Throwable ex) {
         // Only the direct cause is examined, not the thrown exception itself. For example, an
         // exception wrapping a PasswordExpiredException yields ssoPwdExpFault=, while one with no
         // cause falls to the last branch.
         Throwable rootCause = ex.getCause();
         if (rootCause instanceof CertificateValidationException) {
            _logger.error("CertificateValidationException when connecting to the SSO server.", rootCause);
            errorMessage = SSO_FAULT + String.format(Util.getLocalizedString("sso.sslError"), _ssoService.getServerInfo().getStsUrl());
         } else if(rootCause instanceof SsoSspiChallenge) {
            SsoSspiChallenge challeng = (SsoSspiChallenge) rootCause;
            _logger.info("SSO server returned a SSPI challenge. Challenge token: " + challeng.getBase64Token());
            // The challenge token goes back to the client after the prefix so it can send the next
            // SSPI token; acquireTokenBySSPI keeps the GSS client in the session for that round.
            errorMessage = SSPI_CHALLENGE_ERROR + challeng.getBase64Token();
         } else if (rootCause instanceof ServerCommunicationException) {
            _logger.error(rootCause);
            errorMessage = SSO_FAULT + String.format(Util.getLocalizedString("sso.serverCommunicationException"), _ssoService.getServerInfo().getStsUrl());
         } else if (rootCause instanceof TimeSynchronizationException) {
             _logger.error(rootCause);
             errorMessage = SSO_FAULT + String.format(Util.getLocalizedString("sso.timeSynchronizationError"), _ssoService.getServerInfo().getStsUrl());
         } else if (rootCause instanceof SsoException || rootCause instanceof SsoRuntimeException) {
            String ssoErrorMessage = getLocalizedSsoErrorMessage(rootCause, locale);
            // Tested only inside this branch, so it counts only when it is also one of the two SSO
            // exception types.
            if (rootCause instanceof PasswordExpiredException) {
               errorMessage = SSO_PWD_EXP_FAULT + ssoErrorMessage;
            } else {
               errorMessage = SSO_FAULT + ssoErrorMessage;
            }
         } else if (rootCause instanceof LookupServiceConnectionException
               || rootCause instanceof ComponentManagerConnectionException
               || rootCause instanceof ComponentManagerFault) {
            // Lookup Service or Component Manager failure: report its message as is.
            String reason = rootCause.getMessage();
            // Sent unlocalized; a null message produces "ssoFault=null" through string
            // concatenation.
            errorMessage = SSO_FAULT + reason;
         } else {
            // Everything else is reported as a connection error that names the STS URL, with the
            // full exception logged.
            _logger.error("Error during authentication", ex);
            errorMessage = SSO_FAULT
                  + String.format(
                        Util.getLocalizedString("sso.connectionError"),
                        _ssoService.getServerInfo().getStsUrl());
         }
      }
      // Report that sso authentication is not successful.
      throw new DefaultAuthenticationException(errorMessage, null);
   }

   /**
    * Session setup already happened in authenticate, so nothing is left to do here.
    */
   @Override
   public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
         Authentication auth) {
      // Nothing to implement for this case.
   }

   /**
    * Logging out leaves the SSO session data untouched.
    */
   @Override
   public void logout(HttpSession session) {
   }

   /**
    * Removes at most one known prefix. For example, "ssoPwdExpFault=Expired" becomes "Expired".
    * Null, empty or unprefixed text is returned unchanged.
    */
   public static String stripSsoErrorPrefix(String uiErrorMessage) {
      if (StringUtil.isNullOrEmpty(uiErrorMessage)) {
         return uiErrorMessage;
      }

      if (uiErrorMessage.startsWith(SSO_FAULT)) {
         return uiErrorMessage.substring(SSO_FAULT.length());
      } else if (uiErrorMessage.startsWith(SSO_PWD_EXP_FAULT)) {
         return uiErrorMessage.substring(SSO_PWD_EXP_FAULT.length());
      } else if (uiErrorMessage.startsWith(SSPI_CHALLENGE_ERROR)) {
         return uiErrorMessage.substring(SSPI_CHALLENGE_ERROR.length());
      }

      return uiErrorMessage;
   }

   private String formatUsername(String username) {
      int backslashPosition = username.indexOf("\\");
      if (backslashPosition == -1) {
         // The username is already in upn format. Return it as is.
         return username;
      } else {
         _logger.debug("Username is in netbios format - " + username);
         String userName = username.substring(backslashPosition + 1);
         String domainName = username.substring(0, backslashPosition);
         String upnUsername = userName + "@" + domainName;
         _logger.debug("Username is now transformed to UPN format - " + upnUsername);

         return upnUsername;
      }
   }

   private String getLocalizedSsoErrorMessage(Throwable e, Locale locale) {
      BundleMessageSource messageSource = _ssoMessageBundleByLocale.get(locale);
      if (messageSource == null) {
         messageSource = new BundleMessageSource(locale);
         // If two threads miss the cache together, putIfAbsent keeps the first stored source and
         // the other thread switches to it, so each locale ends up with one cached source.
         BundleMessageSource oldMessageSource = _ssoMessageBundleByLocale.putIfAbsent(locale, messageSource);
         if (oldMessageSource != null) { // Reuse this if it is added in middle
            messageSource = oldMessageSource;
         }
      }
      if (e instanceof SsoException) {
         return messageSource.createMessage((SsoException) e);
      } else if (e instanceof SsoRuntimeException) {
         return messageSource.createMessage((SsoRuntimeException) e);
      } else {
         _logger.warn("Cannot localize the exception, it is not a valid SSO exception type.");
      }

      // Reached only for types outside the two SSO exceptions; the raw message is used.
      return e.getMessage();
   }

   /*
    * This method checks if there was GSSClient in the http session and if there
    * is one will try to continue negotiating the sspi token. Otherwise it will
    * initiate the sspi negotiation by obtaining a GSSClient.
    */
   private SamlToken acquireTokenBySSPI(String sspiToken, TokenSpec tokenSpec, HttpSession session) throws SsoServiceException {
      // A client found here means an earlier request received a challenge, so this token continues
      // that negotiation rather than starting a new one.
      GssNegotiationClient gssClient = (GssNegotiationClient) session.getAttribute(GSS_CLIENT);
      if (gssClient == null) {
         _logger.info("Creating gss client to initiate sspi token negotiation.");
         gssClient = _ssoService.obtainGssNegotiationClient(tokenSpec);
         // Stored before negotiating, so a challenge thrown below still leaves the client for the
         // next round.
         session.setAttribute(GSS_CLIENT, gssClient);
      } else {
         _logger.info("Found gss client in session, will continue sspi token negotiation.");
      }

      try {
         return _ssoService.negotiateToken(gssClient, sspiToken);
      } catch(SsoServiceException e) {
         // A challenge keeps the negotiation alive; any other failure drops the client so the next
         // attempt starts over.
         if(!(e.getCause() instanceof SsoSspiChallenge)) {
            session.removeAttribute(GSS_CLIENT);
         }
         throw e;
      }

   }

   private void setupSessionData(HttpServletRequest request, HttpSession session, SamlToken samlToken)
         throws Exception {
      String websoSsessionIndex = null;
      if (_webSsoNotificationsEnabled) {
         websoSsessionIndex = WebssoUtil.getWebSsoSessionIndex(request);
      }

      // Setup clientId: reuse the websso session index if there is one, otherwise generate a new one.
      if (!StringUtil.isNullOrWhitespace(websoSsessionIndex)) {
         SessionUtil.initClientDataContainerAndAssociateSessionWithClientId(session, websoSsessionIndex);
      } else {
         SessionUtil.generateAndSaveClientId(session);
      }

      // The token is stored after the client id is set up, and the username is derived from the
      // same token.
      AuthSessionUtil.setSsoToken(samlToken, session);

      String username = getUsername(samlToken);
      SessionUtil.setData("USER_NAME", username, session);

      // Only the hashed client id is logged, and it ties later log lines to this user.
      String hashedClientId = SessionUtil.getHashedClientId(session);
      _logger.info("Username=" + username + " has clientId=" + hashedClientId
            + ". Use that clientId to track user activities below.");
   }

   private String getUsername(SamlToken samlToken) {
      PrincipalId principalId = samlToken.getSubject();
      // The 1 and 2 are minimum field widths, not argument positions. For example, name "user1"
      // with domain "DOM" gives "user1@DOM".
      return String.format("%1s@%2s", principalId.getName(), principalId.getDomain());
   }
}
