/*
 * Holds the names of the request and session attributes used by the OAuth2 login flow, together
 * with static helpers around them. Provider lookup goes through the vAPI Providers service with a
 * local-node invocation config and picks a provider by id, or otherwise the one flagged default.
 * setProviderLogoutAttributes then copies an OIDC provider's name, logout endpoint and federation
 * type into request attributes. The HTTP session carries the external IdP domains and the login
 * connectivity check flag, which must be set by setLoginConnectivityCheckResult before
 * validateLoginConnectivityCheckResult can pass while login is restricted. Error responses use
 * messages from Util's resource bundle.
 */
package com.vmware.vsphere.client.security.util;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.identity.Providers;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for OAUTH2 operations
 */
public class Oauth2Util {

   public static final String AUTH_CODE_REDIRECT_URL = "/ui/login/oauth2/authcode";

   public static final String AUTH_TOKEN_GRANT_TYPE = "authorization_code";

   public static final String AUTH_HEADER_NAME = "csp-auth-token";

   public static final String TOKEN_CACHE = "tokenCache";

   // Attribute name which saves when the token expires
   public static final String TOKEN_EXPIRES_AT = "token-expires-at";

   // Attribute name which saves the refresh_token
   public static final String TOKEN_REFRESH = "refresh-token";

   public static final String TOKEN_ID = "token-id";

   public static final String AUTH_CODE_REQUEST_PARAM = "code";

   public static final String LOGOUT_URL = "logout_url";

   public static final String LOGIN_URL = "/login";

   public static final String WEBSSO_URL = LOGIN_URL + "/websso";

   public static final String EXTERNAL_IDP_DOMAINS = "EXTERNAL_IDP_DOMAINS";

   public static final String STATE_QUERY_PARAM = "state";

   public static final String REDIRECT_PATH_QUERY_PARAM = "redirect_path";

   public static final String PROVIDER_TYPE = "provider_type";

   public static final String FEDERATION_TYPE = "federation_type";

   public static final int REST_CLIENT_MAX_RETRY = 3;

   /**
    * One second expressed in milliseconds, that is 1000.
    */
   public static final long REST_CLIENT_EXPONENTIAL_BACKOFF_PERIOD = TimeUnit.SECONDS.toMillis(1);

   public static final String VC_IDP_INFO = "VcIdpInfo";

   public static final String REQUEST_PARAM_IDP_VALUE_LOCAL = "local";

   public static final String REQUEST_PARAM_IDP_VALUE_CSP = "csp";

   public static final String REQUEST_PARAM_KEY_IDP = "idp";

   public static final String LOGIN_HINT = "login_hint";

   public static final String PROMPT = "prompt";

   public static final String IDP_SESSION_ATTRIBUTE_KEY = "idp.local";

   public static final String IDP_ID_SESSION_ATTRIBUTE_KEY = "idp.id";

   /**
    * Private, so the flag is written and read only through the two connectivity check methods at
    * the end of the class.
    */
   private static final String LOGIN_CONNECTIVITY_CHECK_KEY = "loginConnectivityCheck.passed";

   /**
    * Maps each of the two provider kinds to the display name returned by getName.
    */
   public enum ProviderTypes {
      ADFS("Microsoft ADFS"), CSP("VMware Cloud Services");

      private final String _name;

      ProviderTypes(String name) {
         this._name = name;
      }

      public String getName() {
         return this._name;
      }
   }

   private static final Log _logger = LogFactory.getLog(Oauth2Util.class);

   /**
    * Starts from the first summary. When getDefault is set, it scans for the first summary whose
    * isDefault is true, and keeps the first element when none is flagged. A null element met
    * before a default throws IllegalStateException. The final null check is reached only when
    * getDefault is false and the first element is null.
    */
   public static ProvidersTypes.Summary getOauth2ProviderSummary(
         final List<ProvidersTypes.Summary> providers, boolean getDefault
   ) {
      Validate.notNull(providers, "Provider list is null");
      Validate.notEmpty(providers, "Provider list is empty");

      ProvidersTypes.Summary summary = providers.get(0);
      if (getDefault) {
         for (ProvidersTypes.Summary providerSummary : providers) {
            if (Objects.isNull(providerSummary)) {
               throw new IllegalStateException(
                     "Configured provider's summary is null");
            }
            if (providerSummary.getIsDefault()) {
               summary = providerSummary;
               break;
            }
         }
      }

      if (Objects.isNull(summary)) {
         throw new IllegalStateException(
               "Failed to find the default provider");
      }
      return summary;
   }

   public static void setIdpDomainsInSession(final HttpServletRequest request,
         final Set<String> idpDomains) {
      // getSession() creates a session when none exists, so the domains are stored even on a first
      // request.
      HttpSession session = request.getSession();
      session.setAttribute(EXTERNAL_IDP_DOMAINS, idpDomains);
   }

   public static void setProviderLogoutAttributes(final HttpServletRequest request,
         final Object idpInfo) {
      URI logoutURl;
      // The cast throws ClassCastException for any non-null object that is not a
      // ProvidersTypes.Info; null passes the cast and returns at the next check.
      ProvidersTypes.Info info = (ProvidersTypes.Info) idpInfo;

      if (info == null || info.getConfigTag() != ProvidersTypes.ConfigType.Oidc) {
         // only OIDC providers are handled
         return;
      }

      String providerName = info.getName();
      // The provider's configured name, not its config type, is what gets stored under
      // provider_type.
      request.setAttribute(PROVIDER_TYPE, providerName);

      logoutURl = info.getOidc().getLogoutEndpoint();
      // A provider without a logout endpoint leaves logout_url unset, while federation_type is set
      // in every OIDC case.
      if (logoutURl != null) {
         request.setAttribute(LOGOUT_URL, logoutURl.toString());
      }
      request.setAttribute(FEDERATION_TYPE, info.getFederationType());
   }

   @SuppressWarnings("unchecked")
   public static Set<String> getExternalIdpDomainsFromSession(final HttpServletRequest request) {
      // Reads the set written by setIdpDomainsInSession; getSession() creates a new session if
      // needed, and that session then yields the empty set.
      HttpSession session = request.getSession();
      Set<String> idpDomains = (Set<String>) session.getAttribute(EXTERNAL_IDP_DOMAINS);
      // A null or empty stored set both lead to an immutable empty set, so callers never receive
      // null; a non-empty set is returned as the stored instance itself.
      if (idpDomains != null && !idpDomains.isEmpty()) {
         return idpDomains;
      }
       return Collections.emptySet();
   }

   /**
    * Fetches the provider with the given id.<br>
    * If method is invoked with blank id, then it returns the default provider, or
    * <code>null</code> if there is none.
    * 
    * @param providers
    *           the {@link Providers} service
    * @param id
    *           id of the provider
    * @return {@link ProvidersTypes.Info}
    */
   public static ProvidersTypes.Info findProvider(final String id,
         final Providers providers) {
      Validate.notNull(providers);

      // The direct get and the list-then-get path both run against the local node with this same
      // config.
      InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
      // A non-blank id skips the default search, and whatever providers.get returns for that id is
      // passed back as is.
      if (StringUtils.isNotBlank(id)) {
         _logger.info("Getting provider info with provider Id:" + id);
         ProvidersTypes.Info info = providers.get(id, invConfig);
         return info;
      }

      List<ProvidersTypes.Summary> providersList = providers.list(invConfig);
      if (CollectionUtils.isEmpty(providersList)) {
         return null;
      }

      // The first summary flagged default wins, and a null summary met before it throws
      // IllegalStateException. When no summary is flagged, the method returns null instead of
      // falling back to the first entry as getOauth2ProviderSummary does.
      ProvidersTypes.Summary summary = null;
      for (ProvidersTypes.Summary providerSummary : providersList) {
         if (Objects.isNull(providerSummary)) {
            throw new IllegalStateException(
                  "Configured provider's summary is null");
         }
         if (providerSummary.getIsDefault()) {
            summary = providerSummary;
            break;
         }
      }

      if (Objects.isNull(summary)) {
         _logger.info("There is no default identity provider configured");
         return null;
      }

      // A second call fetches the full Info for the default provider's id.
      return providers.get(summary.getProvider(),
            invConfig);
   }

   public static ProvidersTypes.Info findDefaultProvider(final Providers providers)
         throws Exception {
      // A null id takes the blank-id branch of findProvider, so this returns the default provider
      // or null.
      return findProvider(null, providers);
   }

   /**
    * Sends an error response with a localized message, logging if that fails
    * 
    * @param response
    *           Servlet response
    * @param exceptionMessage
    *           Exception message
    * @param errorKey
    *           error key to get a valid message from the resource bundle
    * @param errorCode
    *           http error code
    */
   public static void handleError(final HttpServletResponse response, final String exceptionMessage, final String errorKey,
                                  final int errorCode) {
      try {
         // The localized message for errorKey is used as a format string, with exceptionMessage as
         // its argument. Only an IOException from sendError is caught and logged, after which the
         // method returns without a response having been sent.
         String errorMessage = String.format(Util.getLocalizedString(errorKey), exceptionMessage);
         response.sendError(errorCode, errorMessage);
      } catch (IOException e) {
         _logger.error("Could not send an errror response with code " + errorCode
               + " and message " + exceptionMessage + "back to the caller.", e);
      }
   }

   public static void setLoginConnectivityCheckResult(ClientCapabilitiesService clientCapabitiliesService,
                                                      HttpServletRequest request, boolean result) {
      // When login is not restricted for subscription, nothing is written and the session keeps
      // any earlier value.
      if (clientCapabitiliesService.restrictLoginForSubscription()) {
         request.getSession().setAttribute(LOGIN_CONNECTIVITY_CHECK_KEY, result);
      }
   }

   public static boolean validateLoginConnectivityCheckResult(ClientCapabilitiesService clientCapabitiliesService,
                                                              HttpServletRequest request) {
      if (clientCapabitiliesService.restrictLoginForSubscription()) {
         Object sessionAttribute = request.getSession().getAttribute(LOGIN_CONNECTIVITY_CHECK_KEY);
         // A missing attribute or any non-Boolean value counts as failed, so validation passes
         // only after a true result was stored in this session; without the restriction it always
         // passes.
         return sessionAttribute instanceof Boolean && (Boolean) sessionAttribute;
      }
      return true;
   }
}
