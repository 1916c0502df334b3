package com.vmware.vsphere.client.security.sso;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.ApiGatewaySession;
import com.vmware.vcenter.apigw.api.ApiGatewaySessionManager;
import com.vmware.vcenter.apigw.api.sso.GssNegotiationClientEx;
import com.vmware.vcenter.apigw.api.sso.ServicePrincipal;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vcenter.apigw.api.sso.SsoServiceException;
import com.vmware.vcenter.apigw.api.sso.SsoServiceLocator;
import com.vmware.vcenter.apigw.api.sso.SsoServicesFederation;
import com.vmware.vcenter.apigw.api.sso.SsoSspiChallenge;
import com.vmware.vcenter.apigw.api.sso.TokenProperties;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenException;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenProvider;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.BundleMessageSource;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.security.authentication.PrimaryAuthenticationHandler;
import com.vmware.vise.security.spring.DefaultAuthenticationException;
import com.vmware.vise.security.spring.WebAuthenticationDetails;
import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.PersistenceScope;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.SearchCondition;
import com.vmware.vise.store.SearchCriteria;
import com.vmware.vise.store.UserData;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.tracing.TracingUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.lookup.LookupServiceConnectionException;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.security.util.Util;
import com.vmware.vsphere.client.security.websso.WebssoUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

/**
 * Custom <code>AuthenticationHandler</code> implementation that uses VMware SSO as
 * an authentication provider. The responsibilities of this class are:
 * 1. Perform authentication - receive a SAML token that represents user identity
 * 2. Log in to the API Gateway and associate the web session with the API Gateway
 * session id, which serves as client id
 * 3. Store the user locale and the other client specific data in the user session.
 */
public class SsoAuthenticationHandler implements PrimaryAuthenticationHandler {

   /**
    * Form parameter that carries the base64 SSPI token. When it is blank, setupSessionData logs in
    * with the username and password instead.
    */
   public static final String SECURITY_FORM_SSPI_TOKEN_KEY = "j_base64SspiToken";

   /**
    * Static, so it is shared by every handler instance in the JVM. It maps the WebSSO session
    * index to the API Gateway session id so logout notifications can find the client session.
    * Entries are only added here; size is bounded only by the wholesale clear in setupSessionData.
    */
   public static final Map<String, String> WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP =
         new ConcurrentHashMap<String, String>();
   /**
    * Once the map holds more than this, meaning 10001 entries, the next login clears every mapping
    * rather than evicting old ones.
    */
   private static final int WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP_MAX_ENTRIES =
         10000;

   /**
    * These prefixes tell the UI what kind of failure occurred. stripSsoErrorPrefix must know every
    * prefix, so add any new one there too.
    */
   private static final String SSO_FAULT = "ssoFault=";
   private static final String SSO_PWD_EXP_FAULT = "ssoPwdExpFault=";
   private static final String SSPI_CHALLENGE_ERROR = "sspiChallenge=";

   /**
    * Session attribute that keeps the GSS client between the requests of a multi-leg SSPI
    * negotiation.
    */
   private static final String GSS_CLIENT = "gssClient";

   private static final String LOCALE_KEY_FOR_SEARCH_CRITERIA = "uid";
   private static final String OP_FOR_SEARCH_CRITERIA = "=";
   private static final String LOCALE_VALUE_FOR_SEARCH_CRITERIA = "com.vmware.usersettings.preferredLocale";

   private static final String USER_LOGIN_OPERATION_NAME = "UserLogin";

   private static final Log _logger = LogFactory.getLog(
         SsoAuthenticationHandler.class);

   /**
    * One bundle is kept per distinct locale seen, and entries are never removed.
    */
   private ConcurrentHashMap<Locale, BundleMessageSource> _ssoMessageBundleByLocale =
         new ConcurrentHashMap<Locale, BundleMessageSource>();


   private final SsoServiceLocator _ssoServiceLocator;
   private final SsoService _ssoService;
   private final SsoEnablementChecker _ssoEnablementChecker;
   private final ServicePrincipal _servicePrincipal;

   private final PersistenceService _persistenceService;
   private final ApiGatewaySessionManager _apiGatewaySessionMgr;
   private final ScheduledExecutorService _apigwPingScheduler;
   private final boolean _webSsoNotificationsEnabled;
   private long _apigwPingIntervalMinutes;
   private AuthSessionHelper _authSessionHelper;

   public SsoAuthenticationHandler(ConfigurationService configService,
         ServicePrincipal servicePrincipal,
         SsoServiceLocator ssoServiceLocator, SsoService ssoService,
         SsoEnablementChecker ssoEnablementChecker,
         PersistenceService persistenceService,
         ApiGatewaySessionManager apiGatewaySessionMgr,
         ScheduledExecutorService apigwPingScheduler) {
      this(configService, servicePrincipal, ssoServiceLocator, ssoService,
            ssoEnablementChecker, persistenceService, apiGatewaySessionMgr,
            apigwPingScheduler, AuthSessionHelper.getInstance());
   }

   @VisibleForTesting
   public SsoAuthenticationHandler(ConfigurationService configService,
         ServicePrincipal servicePrincipal,
         SsoServiceLocator ssoServiceLocator, SsoService ssoService,
         SsoEnablementChecker ssoEnablementChecker,
         PersistenceService persistenceService,
         ApiGatewaySessionManager apiGatewaySessionMgr,
         ScheduledExecutorService apigwPingScheduler,
         AuthSessionHelper authSessionHelper) {
      // Only some collaborators are validated. The enablement checker and the persistence service
      // are stored as given.
      Validate.notNull(apiGatewaySessionMgr);

      _ssoServiceLocator = Validate.notNull(ssoServiceLocator);
      _ssoService = Validate.notNull(ssoService);
      _ssoEnablementChecker = ssoEnablementChecker;
      _servicePrincipal = Validate.notNull(servicePrincipal);
      _persistenceService = persistenceService;
      _apiGatewaySessionMgr = apiGatewaySessionMgr;
      _apigwPingScheduler = apigwPingScheduler;
      // Defaults to 15 minutes. It is used both as the first ping delay and as every reschedule
      // interval.
      _apigwPingIntervalMinutes =
            PropertyUtil.getLongProperty(configService,
                  "apigw.pingIntervalMinutes", 15L);
      // Defaults to false. While false, no WebSSO session index is mapped to a client id.
      _webSsoNotificationsEnabled =
            PropertyUtil.getBooleanProperty(configService,
                  "websso.handleLogoutNotifications", false);
      _authSessionHelper = Validate.notNull(authSessionHelper);
   }

   @Override
   public void authenticate(final Authentication authentication)
         throws Exception {
      // set active span operationName before any exception is thrown
      TracingUtil.setActiveSpanOperationName(USER_LOGIN_OPERATION_NAME);

      // Returns without touching the session and without throwing.
      if (!this._ssoEnablementChecker.isSsoEnabled()) {
         _logger.debug("SSO disabled, skipping SSO authentication.");
         return;
      }

      Locale locale = null;
      String msg;

      // Resolved outside the try so the catch block can build STS URL messages.
      SsoDomain localDomain = SsoDomainHelper.getLocal();

      try {
         // Checked before any session setup, so no API Gateway login or ping happens when the
         // token is missing. The IllegalStateException has no cause, so the catch reports it with
         // the generic sso.connectionError message.
         try {
            // fail fast; check if solution user token is available
            this._servicePrincipal.getTokenForLocalDomain();
         } catch (TokenException e) {
            throw new IllegalStateException("Missing solution user token for "
                  + "the local domain");
         }

         // setup the session data and get back the logged in session
         HttpSession session = setupSessionData(authentication);
         String sessionInfo = SessionUtil.getSessionInfo(session);

         // Must run after setupSessionData, which creates the client data container that the
         // session-less setData call writes into.
         storeLoginHost();

         // Extract the locale persisted for the user
         locale = extractPersistedLocale();
         // A null result keeps the server default, and nothing is stored in the session.
         if (locale != null) {
            // Store the locale in the client data
            SessionUtil.setData("applicationLocale", locale, session, true);
           // store the locale in session
           session.setAttribute("applicationLocale", locale);
         }

         _logger.info("SSO authentication successful for " + sessionInfo);

         return;

      } catch(Throwable ex) {

         // Only the cause is classified, not ex itself. A failure thrown without a wrapped cause
         // always falls through to the generic message.
         Throwable cause = ex.getCause();

         // The specific checks come before the general SsoException/SsoRuntimeException branch.
         // Reordering the branches can change which message a subtype gets.
         if(cause instanceof CertificateValidationException) {
            // The certificate of the SSO server could not be validated
            _logger.error(
                  "CertificateValidationException when connecting to the SSO server.",
                  cause);
            msg = SSO_FAULT +
                  String.format(Util.getLocalizedString("sso.sslError"),
                        getStsUrl(localDomain));
         } else if (cause instanceof SsoSspiChallenge) {
            // Modify the message in order to identify the error type and report it to the UI
            SsoSspiChallenge sspiError = (SsoSspiChallenge)cause;
            _logger.info("SSO server returned a SSPI challenge. Challenge token: " + sspiError.getBase64Token());
            // The UI receives the challenge token after the prefix, and acquireTokenBySSPI keeps
            // the GSS client in the session so the next request continues the same negotiation.
            msg = SSPI_CHALLENGE_ERROR + sspiError.getBase64Token();
         } else if (cause instanceof ServerCommunicationException) {
            _logger.error("SSO Server communication error", cause);
            msg = SSO_FAULT + String.format(Util.getLocalizedString("sso.serverCommunicationException"), getStsUrl(localDomain));
         }

         else if(cause instanceof TimeSynchronizationException) {
            // There is a time difference too high between the current system
            // and the SSO server
            _logger.error("Time synchronization error", cause);
            msg = SSO_FAULT +  String.format(Util.getLocalizedString(
                  "sso.timeSynchronizationError"), getStsUrl(localDomain));

         }
         else if((cause instanceof SsoException)
               || cause instanceof SsoRuntimeException) {
            // This is an sso error
            _logger.error("SSO error", ex);

            // The locale is set only after setupSessionData succeeds. A failure inside
            // setupSessionData therefore always formats the message with the default locale.
            if(locale == null) {
               // If we don't have a persisted locale, use the default locale
               // as the locale of the message.
               locale = ResourceUtil.getLocale();
            }

            // Try to extract message from SSO error
            String causeMsg = getLocalizedSsoErrorMessage(cause, locale);

            // Check if this is a password expired exception
            if(cause instanceof PasswordExpiredException) {
               // A distinct prefix lets the caller tell an expired password apart from other SSO
               // faults.
               msg = SSO_PWD_EXP_FAULT + causeMsg;
            } else {
               msg = SSO_FAULT + causeMsg;
            }
         } else if(cause instanceof LookupServiceConnectionException) {
            // Failed to connect to lookup service
            _logger.error("LS error", ex);

            String causeMsg = cause.getMessage();
            msg = SSO_FAULT + causeMsg;
         } else {
            // This is some other undefined error
            _logger.error("Error during authentication", ex);

            msg = SSO_FAULT + String.format(Util.getLocalizedString("sso.connectionError"), getStsUrl(localDomain));
         }

         // The original exception is not attached as the cause. It survives only in the log
         // entries above.
         DefaultAuthenticationException exception = new DefaultAuthenticationException(msg, null);
         TracingUtil.logErrorToCurrentActiveSpan(exception);
         throw exception;
      }
   }

   private String getStsUrl(SsoDomain ssoDomain) throws Exception {
      SsoServicesFederation ssoFed = _ssoServiceLocator.getSsoServicesFederation(ssoDomain);
      return ssoFed.getStsEndpointInfo().getUri().toString();
   }

   @Override
   public void logout(final HttpSession session) {
      // nothing to do
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void successfulAuthentication(final HttpServletRequest request,
         final HttpServletResponse response, Authentication authResult) {
      // nothing to do
   }

   /**
    * Strips any of the SSO prefixes from the error message.
    *
    * @param errorMessage
    * @return The stripped message
    */
   public static String stripSsoErrorPrefix(final String errorMessage) {
      // Null or blank input is returned unchanged.
      if(StringUtils.isBlank(errorMessage)) {
         return errorMessage;
      }

      // At most one prefix is removed. For example, "ssoFault=Bad" becomes "Bad".
      if(errorMessage.startsWith(SSO_FAULT)) {
         return errorMessage.substring(SSO_FAULT.length());
      } else if(errorMessage.startsWith(SSO_PWD_EXP_FAULT)) {
         return errorMessage.substring(SSO_PWD_EXP_FAULT.length());
      } else if (errorMessage.startsWith(SSPI_CHALLENGE_ERROR)) {
         return errorMessage.substring(SSPI_CHALLENGE_ERROR.length());
      }
      return errorMessage;
   }

   /**
    * Extracts the preferred locale of the logged-in user.
    *
    * @return The persisted locale.
    */
   private Locale extractPersistedLocale() {
      // The query asks for the user data stored under the preferred-locale setting name.
      SearchCondition localeSearchCondition = new SearchCondition();
      localeSearchCondition.key = LOCALE_KEY_FOR_SEARCH_CRITERIA;
      localeSearchCondition.op = OP_FOR_SEARCH_CRITERIA;
      localeSearchCondition.value = LOCALE_VALUE_FOR_SEARCH_CRITERIA;
      SearchCriteria localeSearchCriteria = new SearchCriteria();
      localeSearchCriteria.conditions = new SearchCondition[] {localeSearchCondition};

      try {
         OperationResult persistedLocaleData = _persistenceService.queryUserData(LOCALE_VALUE_FOR_SEARCH_CRITERIA,
               localeSearchCriteria, PersistenceScope.DEFAULT);

         // An error, an unexpected type or an empty result all return null, so authenticate leaves
         // the locale unset.
         if (persistedLocaleData.error != null) {
            _logger.error("Persistence Service threw an error. The default locale will be used",
                  persistedLocaleData.error);
            return null;
         }

         if (!(persistedLocaleData.result instanceof UserData[])) {
            _logger.error("Persistence Service returned data in unexpected type. The default " +
                  "locale will be used. Expected: UserData[] but returned: " +
                  persistedLocaleData.result.getClass().getCanonicalName());
            return null;
         }

         UserData[] persistenceDataResult = (UserData[]) persistedLocaleData.result;
         if (persistenceDataResult.length == 0) {
            // No locale persisted for the user -> Use the default locale
            return null;
         }
         // Only the first entry is used, and its value is expected to be a String.
         Locale extractedLocale = ResourceUtil.parseLocale((String)persistenceDataResult[0].value);
         return extractedLocale;
      } catch(Exception e) {
         _logger.error("Couldn't extract locale from the persistence service. "
               + "The default locale will be used.", e);
         // Unlike the null returns above, this returns the default locale, which authenticate then
         // stores in the session.
         return ResourceUtil.getLocale();
      }
   }

   /**
    * @param userName
    * @return correctly formmated username.
    */
   private String formatUsername(String userName) {
      int index = userName.indexOf("\\");

      //If the username is not in netbios format, then there is nothing to do
      if(index == -1) {
         return userName;
      }

      _logger.debug("Username is in netbios format - " + userName);

      //Transform the username in UPN format
      userName =
            userName.substring(index + 1) + "@" + userName.substring(0, index);

      _logger.debug("Username is now transformed to UPN format - " + userName);
      return userName;
   }

   /**
    * Creates an error message from the given SsoException according to the
    * specified locale.
    *
    * @param e
    *           The SSO exception
    * @param locale
    *           The locale for the message
    * @return
    */
   private String getLocalizedSsoErrorMessage(Throwable e, Locale locale) {

      // Two threads can both build a bundle for a new locale. putIfAbsent keeps the first one, and
      // the loser's bundle is discarded so all callers share one instance.
      BundleMessageSource messageBundle = _ssoMessageBundleByLocale.get(locale);
      if (messageBundle == null) {
         messageBundle = new BundleMessageSource(locale);

         // put the new messageBundle to the ConcurrentHashMap only if there is
         // no mapping for the given key (the locale value)
         BundleMessageSource existingValue = _ssoMessageBundleByLocale
            .putIfAbsent(locale, messageBundle);

         if (existingValue != null) {
            // if there is already such mapping, set messageBundle to the
            // existing one
            messageBundle = existingValue;
         }
      }

      String message;
      // authenticate calls this only with SsoException or SsoRuntimeException causes, so the
      // raw-message fallback is not reached from there.
      if (e instanceof SsoException) {
         message = messageBundle.createMessage((SsoException) e);
      } else if (e instanceof SsoRuntimeException) {
         message = messageBundle.createMessage((SsoRuntimeException) e);
      } else {
         _logger
            .warn("Cannot localize the exception, it is not a valid SSO exception type.");
         message = e.getMessage();
      }

      return message;

   }

   /**
    * Acquires the SAML token from the SSO server for the given SSPI token using
    * the tokenSpec and keeps the GSS client on the session
    *
    * @param base64SspiToken
    * @param tokenSpec
    * @param session
    * @return
    * @throws SsoServiceException
    */
   private SamlTokenEx acquireTokenBySSPI(String base64SspiToken,
         TokenSpec tokenSpec, HttpSession session) throws SsoServiceException {
      // The first request creates the client, and each later leg of the negotiation reuses it from
      // the session.
      GssNegotiationClientEx gssClientEx = (GssNegotiationClientEx) session
         .getAttribute(GSS_CLIENT);

      if (gssClientEx == null) {
         _logger
            .info("Creating gss client to initiate sspi token negotiation.");

         // Initialize the GSS client and save it in the session
         SsoDomain localDomain = SsoDomainHelper.getLocal();
         // The tokenSpec is taken only when the client is created. Later legs ignore the tokenSpec
         // they are passed.
         gssClientEx = _ssoService.obtainGssNegotiationClient(localDomain,
            tokenSpec);

         // Store the gss client in the session so that it can be used for the
         // challenge responses
         session.setAttribute(GSS_CLIENT, gssClientEx);
      } else {
         _logger
            .info("Found gss client in session, will continue sspi token negotiation.");
      }

      try {
         // call negotiate to continue the negotiation process
         return _ssoService.negotiateToken(gssClientEx, base64SspiToken);
      } catch(SsoServiceException ex) {
         // Don't remove the gssClientEx attribute if the negotiatiation fails
         // due to encountered SSPI challenge.
         // In this case we need to keep the attribute in the session, so that
         // on the next call we can correctly negotiate the token again.

         if(!(ex.getCause() instanceof SsoSspiChallenge)) {
            // Any failure other than a challenge drops the client, so the next attempt starts a
            // fresh negotiation.
            session.removeAttribute(GSS_CLIENT);
         }
         throw ex;
      }
   }

   private HttpSession setupSessionData(Authentication authentication) throws Exception {
      // Assumes the details are WebAuthenticationDetails. Any other type fails with
      // ClassCastException, which authenticate reports with the generic message.
      WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();
      HttpServletRequest request = details.getRequest();
      HttpSession session = request.getSession();

      // Cache the embedded WebSSO SAML token
      SamlToken webssoToken = (SamlToken) session.getAttribute("webSsoToken");

      // When a WebSSO token is present it is used as is, and no token is acquired.
      SamlToken localToken = webssoToken;

      SsoDomain localDomain = SsoDomainHelper.getLocal();
      if (localToken == null) {
         // No WebSSO token: acquire a token with the SSPI token or the user credentials
         // check whether the gss token is present in the form
         TokenSpec.DelegationSpec delegationSpec = null;
         boolean renewable = false;
         if (webssoToken != null) {
            delegationSpec = new TokenSpec.DelegationSpec(webssoToken, true);
            renewable = true;
         }
         // The tokenSpec is used only on the SSPI path. The password path builds its own
         // TokenProperties.
         TokenSpec tokenSpec = SsoUtil.buildTokenSpec(SsoConstants.DEFAULT_SSO_TOKEN_LIFETIME_SECS, delegationSpec, renewable);
         String base64SspiToken = details.getParameter(SECURITY_FORM_SSPI_TOKEN_KEY);
         if (StringUtils.isBlank(base64SspiToken)) {
            // do basic authentication when the sspi token is not found
            String userName = (String) authentication.getPrincipal();
            String password = (String) authentication.getCredentials();
            userName = formatUsername(userName);
            localToken = this._ssoService.acquireToken(localDomain, userName, password,
                  new TokenProperties(SsoConstants.DEFAULT_SSO_TOKEN_LIFETIME_SECS,
                  true, false)).getToken();
         } else {
            _logger.info("Logging in using SSPI token");
            // exchange gss token for a SAML token
            localToken = acquireTokenBySSPI(base64SspiToken, tokenSpec, session).getToken();
         }
      }

      // Login to API GW
      ApiGatewaySession apiGwSession = _apiGatewaySessionMgr.login(localToken);

      // The API GW session ID serves as client id of the user session.
      final String apiGwSessionId = apiGwSession.getId();

      // Schedule an API GW session ping.
      // The ping will be rescheduled if the user is still logged-in.
      final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();
      // The request thread's context is captured above and installed on the scheduler thread,
      // because SessionUtil lookups for this client id depend on it.
      this._apigwPingScheduler.schedule(new Runnable() {
         @Override
         public void run() {
            SessionUtil.ThreadContext originalThreadCtx = SessionUtil.getThreadContext();
            SessionUtil.setThreadContext(threadContext);
            try {
               // Make sure that user is still logged-in and the HttpSession is still
               // there: logout initiated or session expired.
               if(SessionUtil.isLogoutInitiated(apiGwSessionId) ||
                  !SessionUtil.isValidClientId(apiGwSessionId)) {
                  return;
               }

               // If ping failed try to refresh the SSO token and login again
               if (!SsoAuthenticationHandler.this._apiGatewaySessionMgr.ping(apiGwSessionId)) {
                  _logger.warn("API Gateway session ping failed. Try to " +
                        "relogin with new SamlToken...");

                  SamlToken token = null;
                  try {
                     token = _authSessionHelper.getSsoTokenEx(SsoDomainHelper.getLocal(), apiGwSessionId)
                           .getToken();
                     SsoAuthenticationHandler.this._apiGatewaySessionMgr.login(token);
                  } catch (Exception e) {
                     _logger.error("API Gateway relogin failed:", e);
                     return;
                  }

                  _logger.info("API Gateway relogin was successful.");
               }

               // Reschedule ping
               SsoAuthenticationHandler.this._apigwPingScheduler.schedule(this,
                     SsoAuthenticationHandler.this._apigwPingIntervalMinutes,
                     TimeUnit.MINUTES);
            } finally {
               // Restore the original thread context
               SessionUtil.setThreadContext(originalThreadCtx);
            }
         }
      }, this._apigwPingIntervalMinutes, TimeUnit.MINUTES);
      // clientId is the API Gateway session id. hashedClientId is the session name, and it is what
      // appears in the logs.
      String clientId = apiGwSessionId;
      String hashedClientId = apiGwSession.getName();
      try {
         // Rechecked after the API Gateway login and ping scheduling. A failure here throws before
         // the session is associated with the client id.
         this._servicePrincipal.getTokenForLocalDomain();
      } catch (TokenException e) {
         throw new IllegalStateException("Missing solution user token for "
               + "the local domain");
      }

      String webSsoSessionIndex = null;
      if (this._webSsoNotificationsEnabled) {
         // Map the WebSSO session index to the client id, so that WebSSO
         // logout notifications can find the client session.
         webSsoSessionIndex = WebssoUtil.getWebSsoSessionIndex(request);
      }

      if (StringUtils.isNotBlank(webSsoSessionIndex)) {
         // The size check and the clear are not atomic. Clearing drops the mappings of all earlier
         // sessions, so their WebSSO logout notifications no longer find a client id.
         if (WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP.size() > WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP_MAX_ENTRIES) {
            _logger.error("WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP has more than " +
                  WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP_MAX_ENTRIES + " entries. " +
                  "Clearing the map...");
            // It is safe to clear this map even when there are other threads
            // using it -- it can handle concurrent operation.
            // There is simply a small chance that a newly put
            // entry was removed when the map is very large.
            WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP.clear();
         }
         WEBSSO_SESSION_INDEX_TO_CLIENT_ID_MAP.put(webSsoSessionIndex, clientId);
      }

      // set the client id in the session, so that we can later use it for retrieving the session.
      SessionUtil.initClientDataContainerAndAssociateSessionWithClientId(session, clientId, hashedClientId);

      // Copy the WebSSO token into the client data
      if (webssoToken != null) {
         SessionUtil.setData("webSsoToken", webssoToken);
      }

      // store current token provider
      TokenProvider tokenProvider = apiGwSession.getTokenProvider();
      _authSessionHelper.setSsoTokenProvider(tokenProvider, session);

      // Store logged user name in the session attributes
      String userName = getUsername(localToken);
      // Stored as subject name, '@', subject domain.
      SessionUtil.setData("USER_NAME", userName, session);

      // Copy the identity provider data from the session attributes into the client data
      Object infoObj = session.getAttribute("VcIdpInfo");
      if (infoObj != null) {
         ProvidersTypes.Info info = (ProvidersTypes.Info) infoObj;
         SessionUtil.setData("VcIdpInfo", info, session, true);
      }

      // The attribute must hold a Long, otherwise the cast throws and the login fails.
      Object tokenExpiryObj = session.getAttribute("token-expires-at");
      if (tokenExpiryObj != null) {
         long jwtTokenExpiresAt = (Long) tokenExpiryObj;
         SessionUtil.setData("token-expires-at", jwtTokenExpiresAt, session, true);
      }

      Object refreshTokenObj = session.getAttribute("refresh-token");
      if (refreshTokenObj != null) {
         String refreshToken = (String) refreshTokenObj;
         SessionUtil.setData("refresh-token", refreshToken, session, true);
      }

      Object idpLocalObj = session.getAttribute("idp.local");
      if (idpLocalObj != null) {
         String idpLocal = (String) idpLocalObj;
         SessionUtil.setData("idp.local", idpLocal, session, true);
      }

      String idpId = (String) session.getAttribute("idp.id");
      if (idpId != null) {
         SessionUtil.setData("idp.id", idpId, session, false);
      }


      Object accessTokenObj = session.getAttribute("csp-auth-token");
      if (accessTokenObj != null) {
         String accessToken = (String) accessTokenObj;
         SessionUtil.setData("csp-auth-token", accessToken, session, true);

      }

      Object idTokenObj = session.getAttribute("token-id");
      if (idTokenObj != null) {
         String idToken = (String) idTokenObj;
         SessionUtil.setData("token-id", idToken, session, true);
      }

      _logger.info("Username=" + userName + " has clientId=" + hashedClientId
            + ". Use that clientId to track user activities below.");
      return session;
   }

   /**
    * Failures are only logged. The login proceeds without ssoServerHost in the client data.
    */
   private void storeLoginHost() {
      try {
         SsoDomain localDomain = SsoDomainHelper.getLocal();
         SsoServicesFederation ssoFed = this._ssoServiceLocator.
               getSsoServicesFederation(localDomain);

         String loginHost = ssoFed.getStsEndpointInfo().getUri().getHost();
         SessionUtil.setData("ssoServerHost", loginHost);


      } catch(Exception e) {
         _logger.warn("Cannot store login host", e);
      }
   }

   private String getUsername(SamlToken token) {
      PrincipalId principal = token.getSubject();
      String userName = String.format("%1s@%2s", principal.getName(), principal.getDomain());
      return userName;
   }

}
