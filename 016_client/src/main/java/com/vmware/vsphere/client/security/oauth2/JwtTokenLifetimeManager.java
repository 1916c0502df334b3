/*
 * Keeps JWT access tokens fresh for HTTP sessions that do not use a local identity provider, by
 * planning one refresh call before each token expires. sessionStarted reads the stored expiry,
 * opens a per-client task set in SessionManager and schedules a JwtTokenRenewerScheduledTask on
 * the scheduler. When that task fires, it hands a JwtTokenRenewer to a separate executor, and the
 * renewer calls the token endpoint, stores the new tokens and expiry in session data and schedules
 * the next round. sessionEnded removes the client's task set and cancels every future in it, so
 * any later reschedule for that client is cancelled at once. The session data keys and the shared
 * SessionManager map tie the two pools and the listener callbacks together.
 */
package com.vmware.vsphere.client.security.oauth2;

import com.google.common.base.Preconditions;
import com.vmware.skyscraper.oauth2.common.Oauth2CommonUtility;
import com.vmware.skyscraper.oauth2.common.Oauth2Helper;
import com.vmware.skyscraper.oauth2.common.Oauth2RefreshTokenRequestParams;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.LoggingRejectedExecutionHandler;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vsphere.client.security.oauth2.common.Oauth2TrustManager;
import com.vmware.vsphere.client.security.util.Oauth2UrlUtil;
import com.vmware.vsphere.client.security.util.Oauth2Util;
import com.vmware.vsphere.client.security.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Acts as a session listener that starts and stops renewal chains, and as an AutoCloseable that
 * shuts down both thread pools.
 */
public class JwtTokenLifetimeManager implements UserSessionListener, AutoCloseable {
   private final FeatureStateService _featureStateService;
   private static final String VC_IDP_INFO = "VcIdpInfo";
   private static final String TOKEN_EXPIRES_AT = "token-expires-at";
   private static final String TOKEN_REFRESH = "refresh-token";
   /**
    * Safety margin: getTimeToExpiration subtracts it from the real expiry, and renewToken passes
    * it to the refresh request as refreshBefore.
    */
   private static final long REFRESH_JWT_TOKEN_BEFORE = 120000L; // 2 minutes
   private static final String GRANT_TYPE = "refresh_token";
   /**
    * Equals 1800 seconds.
    */
   public static final long DEFAULT_JWT_TOKEN_LIFETIME_SECS = TimeUnit.MINUTES.toSeconds(30);
   private final ThreadFactory _jwtSchedulerThreadFactory = new WorkerThreadFactory(
         "JwtTokenRenewalScheduler");
   /**
    * Only times the renewals; the network work runs on _jwtTokenRenewExecutor, so three scheduler
    * threads are not held up by slow token endpoints.
    */
   private final ScheduledThreadPoolExecutor _jwtTokenRenewScheduler =
      new ScheduledThreadPoolExecutor(3, _jwtSchedulerThreadFactory) {
         // Casts every submitted runnable to JwtTokenRenewerScheduledTask, so anything else
         // scheduled here fails with ClassCastException. The wrapper carries the clientId so that
         // afterExecute can find the client's task set.
         @Override
         protected <V> RunnableScheduledFuture<V> decorateTask(
            Runnable runnable, RunnableScheduledFuture<V> task) {
            JwtTokenRenewerScheduledTask jwtTokenRenewerScheduledTask =
               (JwtTokenRenewerScheduledTask)runnable;
            String clientId = jwtTokenRenewerScheduledTask.getClientId();
            String hashedClientId = SessionUtil.getHashedClientId(clientId);
            return new RunnableScheduledFutureWrapper<>(task, clientId, hashedClientId);
         }

         // Runs after each wrapper finishes on a scheduler thread, when that one-shot future
         // already reports done, so it is pruned from the client's set here.
         @Override
         protected void afterExecute(Runnable runnable, Throwable t) {
            RunnableScheduledFutureWrapper<?> wrapper =
               (RunnableScheduledFutureWrapper<?>)runnable;
            String clientId = wrapper.getClientId();
            // Without this pruning, every past round would stay in the set until endSession, and
            // the set would grow by one future per renewal.
            _sessionManager.cleanupFinishedTasks(clientId);
         }
      };

   private static final String JWT_TOKEN_RENEWAL_EXECUTOR_POOL_NAME =
      "JwtTokenRenewalExecutor";
   private final ThreadFactory _jwtExecutorThreadFactory = new WorkerThreadFactory(
         JWT_TOKEN_RENEWAL_EXECUTOR_POOL_NAME);
   /**
    * Starts with no threads and has no upper bound, so each fired renewal gets a thread rather
    * than waiting behind a slow refresh call.
    */
   private final ThreadPoolExecutor _jwtTokenRenewExecutor =
      ThreadPoolFactory.newFlexibleThreadPool(
         0, Integer.MAX_VALUE, // Allow for any number of threads
         _jwtExecutorThreadFactory,
         new LoggingRejectedExecutionHandler(
            new ThreadPoolExecutor.CallerRunsPolicy(),
            JWT_TOKEN_RENEWAL_EXECUTOR_POOL_NAME));

   private static final Log _logger = LogFactory.getLog(JwtTokenLifetimeManager.class);

   /**
    * Thresholds in milliseconds used by getTokenRenewalTime to choose how early to renew.
    */
   private static final long THIRTY_SECONDS = 30L * 1000L;
   private static final long ONE_MINUTE = 60L * 1000L;
   private static final long ONE_MINUTE_AND_A_HALF = ONE_MINUTE + THIRTY_SECONDS;
   private static final long TWO_MINUTES = 120L * 1000L;
   private static final long FIVE_MINUTES = 300L * 1000L;
   private static final long TEN_MINUTES = 600L * 1000L;

   /**
    * Shared by the listener callbacks, the scheduler's afterExecute hook and the renewal tasks, so
    * its map must stay concurrent.
    */
   private final SessionManager _sessionManager = new SessionManager();
   private final Oauth2TrustManager _oauth2TrustManager;
   private final SidecarUrlService _sidecarUrlService;
   private final ClientCapabilitiesService _clientCapabilitiesService;
   private final boolean _isVmc;

   /**
    * Only featureStateService is checked for null. The other services are first used when a token
    * is renewed.
    */
   public JwtTokenLifetimeManager(
      FeatureStateService featureStateService,
      Oauth2TrustManager oauth2TrustManager,
      SidecarUrlService sidecarUrlService,
      ConfigurationService configurationService,
      ClientCapabilitiesService clientCapabilitiesService) {
      Validate.notNull(featureStateService, "featurestateservice is null");
      _featureStateService = featureStateService;
      // With core thread timeout allowed, idle scheduler threads end after 60 seconds instead of
      // living for the life of the manager.
      _jwtTokenRenewScheduler.setKeepAliveTime(60L, TimeUnit.SECONDS);
      _jwtTokenRenewScheduler.allowCoreThreadTimeOut(true);

      _oauth2TrustManager = oauth2TrustManager;
      _sidecarUrlService = sidecarUrlService;
      _clientCapabilitiesService = clientCapabilitiesService;
      // Defaults to false when the "vmc.mode" property is missing, and it picks the certificate
      // authority in getSidecarCa.
      _isVmc = PropertyUtil.getBooleanProperty(
         configurationService, "vmc.mode", false);
   }

   /**
    * Every session must carry a clientId and a stored token expiry. Sessions marked idp.local are
    * skipped, and failures after validation are logged but do not end the session.
    */
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {
      HttpSession session = event.getSession();
      String clientId = SessionUtil.getClientId(session);
      // A missing clientId is a programming error, so the current stack is logged before throwing.
      if (clientId == null) {
         String stackTrace = ExceptionUtil.getCurrentStackTrace();
         String errorMsg = "The session is not associated with a clientId";
         _logger.error("The session is not associated with a clientId" + "\n" + stackTrace);
         throw new IllegalStateException(errorMsg);
      }

      // For local-IdP sessions nothing is registered in SessionManager, which is why sessionEnded
      // also returns early for them.
      Boolean isIdpLocal = isIdpLocal(clientId);
      if (isIdpLocal) {
         _logger.info("Client session is using idp.local=true, " +
            "no need to for JWT token renewal. SSO token renewal will take place");
         return;
      }

      SessionUtil.HashedSessionInfo sessionInfo = SessionUtil.getSessionInfoObject(session);
      // If we don't have tokens / expiration time there's no point of scheduling renewal
      // so throw an exception that will cause the session to end immediately
      Long tokenExpiresAt = (Long) SessionUtil.getData(TOKEN_EXPIRES_AT, clientId);
      // With no expiry there is nothing to plan; the exception ends the session right away with a
      // localized message.
      if (tokenExpiresAt == null) {
         _logger.warn(
            "No tokens exist for " + sessionInfo + ". Will not start a token renewal job.");
         throw new IllegalArgumentException(Util.getLocalizedString("sso.session.invalid"));
      }

      String hashedSessionId = SessionUtil.getHashedSessionId(session);
      _logger.info("Registering session: " + hashedSessionId);

      // Must run before scheduling: addRenewalTask cancels any future whose clientId has no set,
      // so without this the first renewal would be cancelled at once.
      try {
         _sessionManager.startSession(clientId);
      } catch (Exception e) {
         _logger.error("Failure while executing startSession", e);
      }

      // Errors are swallowed here, so the session stays alive with no renewal chain if scheduling
      // fails.
      try {
         scheduleJwtTokenRenewal(clientId, sessionInfo, tokenExpiresAt);
      } catch (Exception e) {
         _logger.error("Failure while scheduling token renewal", e);
      }
   }

   /**
    * Ending any session cancels all renewal futures stored under its clientId, including those
    * started by other sessions that share it.
    */
   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      HttpSession session = event.getSession();
      String sessionInfo = SessionUtil.getSessionInfo(session);
      String clientId = SessionUtil.getClientId(session);

      // The same idp.local check as sessionStarted, so sessions that never registered are never
      // deregistered.
      Boolean isIdpLocal = isIdpLocal(clientId);
      if(isIdpLocal) {
         _logger.info("Client session is using idp.local=true, " +
            "leaving it for SSOTokenLifetimeManger to cleanup");
         return;
      }

      _logger.info("Revoking session: " + sessionInfo);
      try {
         // Exceptions from endSession are logged so the listener chain that calls sessionEnded is
         // not interrupted.
         _sessionManager.endSession(clientId);
      } catch (Exception e) {
         _logger.error("Failure while executing endSession: " + sessionInfo, e);
      }
   }

   /**
    * Reads the "idp.local" session value. A missing or empty value gives false, and
    * Boolean.parseBoolean turns only "true", in any case, into true.
    */
   private Boolean isIdpLocal(String clientId) {
      String isIdpLocalStr = (String) SessionUtil.getData("idp.local", clientId);
      Boolean isIdpLocal = false;
      if(StringUtils.isNotEmpty(isIdpLocalStr)) {
         isIdpLocal = Boolean.parseBoolean(isIdpLocalStr);
      }
      return isIdpLocal;
   }

   /**
    * After this no renewals can be scheduled; a later schedule call on the stopped scheduler is
    * rejected.
    */
   @Override
   public void close() {
      // Interrupt running renewal tasks instead of waiting for them to finish.
      _jwtTokenRenewScheduler.shutdownNow();
      _jwtTokenRenewExecutor.shutdownNow();
   }

   /**
    * Turns an absolute expiry instant into a delay in milliseconds and schedules the renewal with
    * it.
    */
   private void scheduleJwtTokenRenewal(String clientId,
         SessionUtil.HashedSessionInfo sessionInfo,
         Long jwtTokenExpirationTime) {
      // For a token expiring 30 minutes from now this gives 28 minutes, or 1,680,000 ms, after the
      // 2 minute margin.
      long expirationTime = getTimeToExpiration(jwtTokenExpirationTime);
      // Continuing the example, 1,680,000 ms falls in the top tier, so the delay is 1,380,000 ms,
      // or 23 minutes.
      long renewalDelay = getTokenRenewalTime(expirationTime, sessionInfo);
      scheduleJwtTokenRenewal(clientId, sessionInfo, expirationTime, renewalDelay, TimeUnit.MILLISECONDS);
   }

   /**
    * Schedule a JWT token renewal in the scheduler.
    */
   private void scheduleJwtTokenRenewal(
      String clientId,
      SessionUtil.HashedSessionInfo sessionInfo,
      Long jwtTokenExpirationTime,
      long renewalDelay,
      TimeUnit renewalDelayUnit) {
      // The value passed as jwtTokenExpirationTime is the remaining time from getTimeToExpiration,
      // and it travels unchanged through the scheduled task into JwtTokenRenewer.
      assert clientId != null;
      assert jwtTokenExpirationTime != null;

      // JwtTokenRenewer asserts a non-null sessionInfo, so a placeholder is built from the hashed
      // client id with no first argument.
      if (sessionInfo == null) {
         String hashedClientId = SessionUtil.getHashedClientId();
         sessionInfo = new SessionUtil.HashedSessionInfo(null, hashedClientId);
      }

      JwtTokenRenewerScheduledTask renewTokenTask =
            new JwtTokenRenewerScheduledTask(clientId, sessionInfo,
                                             jwtTokenExpirationTime);
      // schedule returns the decorated RunnableScheduledFutureWrapper, so that wrapper is what
      // goes into the client's task set.
      ScheduledFuture<?> future = _jwtTokenRenewScheduler.schedule(
            renewTokenTask, renewalDelay, renewalDelayUnit);
      // If the session ended between scheduling and this call, addRenewalTask cancels the future
      // instead of storing it.
      _sessionManager.addRenewalTask(clientId, future);

      StringBuilder logMessage = new StringBuilder();
      logMessage.append(sessionInfo);
      logMessage.append(", Token expiration time in minutes ");
      // Whole minutes of the remaining time, for example 1,680,000 ms logs as 28.
      logMessage.append(jwtTokenExpirationTime / ONE_MINUTE);
      _logger.info(logMessage);
   }

   /**
    * Returns the milliseconds left before the token must be renewed, REFRESH_JWT_TOKEN_BEFORE
    * ahead of its expiry. Expiry at now plus 600,000 ms gives 480,000, and an expiry that has
    * already passed gives a negative value.
    */
   private static long getTimeToExpiration(long jwtTokenExpiresAt) {
      long currentTime = System.currentTimeMillis();
      // Reads the wall clock, so a clock change between storing the expiry and this call shifts
      // the result.
      long timeToExpiration =
            (jwtTokenExpiresAt - (currentTime + REFRESH_JWT_TOKEN_BEFORE));

      return timeToExpiration;
   }

   /**
    * Picks the renewal delay by tier: below 1 minute (negative values included) it renews at once,
    * below 2 minutes it subtracts 1 minute, below 5 minutes 1.5 minutes, below 10 minutes 2
    * minutes, otherwise 5 minutes. Example: 90,000 ms gives 30,000, and 240,000 ms gives 150,000.
    * Each tier starts at or above its subtraction, so the result is never negative.
    */
   private static long getTokenRenewalTime(
         long expirationTime, SessionUtil.HashedSessionInfo sessionInfo) {
      // Both of the first two tiers return 0, and they differ only in log level.
      if (expirationTime < THIRTY_SECONDS) {
         _logger.error("Token has less than 30 seconds left. Scheduling immediate renewal. " + sessionInfo);
         return 0;
      } else if (expirationTime < ONE_MINUTE) {
         _logger.warn("Token has less than 1 minute left. Scheduling immediate renewal. " + sessionInfo);
         return 0;
      } else if (expirationTime < TWO_MINUTES) {
         _logger.warn("Token has less than 2 minutes left. " + sessionInfo);
         return expirationTime - ONE_MINUTE;
      } else if (expirationTime < FIVE_MINUTES) {
         _logger.warn("Token has less than 5 minutes left. " + sessionInfo);
         return expirationTime - ONE_MINUTE_AND_A_HALF;
      } else if (expirationTime < TEN_MINUTES) {
         _logger.warn("Token has less than 10 minutes left. " + sessionInfo);
         return expirationTime - TWO_MINUTES;
      } else {
         return expirationTime - FIVE_MINUTES;
      }
   }

   /**
    * Runs on a scheduler thread and only hands off the work; its clientId is read by decorateTask,
    * which needs this exact type.
    */
   private class JwtTokenRenewerScheduledTask implements Runnable {
      private final String _clientId;
      private final SessionUtil.HashedSessionInfo _sessionInfo;
      private final Long _jwtTokenExpirationTime;

      JwtTokenRenewerScheduledTask(String clientId,
            SessionUtil.HashedSessionInfo sessionInfo,
            Long jwtTokenExpirationTime) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         _clientId = clientId;
         _sessionInfo = sessionInfo;
         _jwtTokenExpirationTime = jwtTokenExpirationTime;
      }

      /**
       * Returns as soon as the renewer is queued, so afterExecute prunes this future without
       * waiting for the refresh call.
       */
      @Override
      public void run() {
         JwtTokenRenewer task =
               new JwtTokenRenewer(_clientId, _sessionInfo, _jwtTokenExpirationTime);
         // Under CallerRunsPolicy a rejected submission runs the renewal on this scheduler thread
         // instead.
         _jwtTokenRenewExecutor.submit(task);
      }

      public String getClientId() {
         return _clientId;
      }
   }

   /**
    * Does one refresh round and then, unless renewal returned no expiry, schedules the next round,
    * so the chain keeps running until the session ends or a refresh yields null.
    */
   private class JwtTokenRenewer implements Runnable {
      private final String _clientId;
      private final SessionUtil.HashedSessionInfo _sessionInfo;
      private final Long _jwtTokenExpiresAt;

      JwtTokenRenewer(
         String clientId,
         SessionUtil.HashedSessionInfo sessionInfo,
         Long jwtTokenExpiresAt) {
         assert clientId != null;
         assert sessionInfo != null;
         assert jwtTokenExpiresAt != null;

         _clientId = clientId;
         _sessionInfo = sessionInfo;
         _jwtTokenExpiresAt = jwtTokenExpiresAt;
      }

      /**
       * Sets the session info in the logging context for this worker thread and clears it in the
       * finally block, so pooled threads do not carry another session's context.
       */
      @Override
      public void run() {
         try {
            LogUtil.putSessionInfoIntoLogContext(_sessionInfo);
            _logger.info("Beginning renewal of JWT token for " + _sessionInfo);

            // Re-reads the stored expiry: a null value means the session data for this clientId
            // has been removed, and the chain stops here.
            Long jwtTokenExpiresAt = (Long)SessionUtil.getData(TOKEN_EXPIRES_AT, _clientId);
            // We may be here after the user have already signed out from another session.
            // Even during renewal when adding the token renewal task to the execution queue
            // the session could be ended
            // and in between its hashmap has been deleted.
            if (jwtTokenExpiresAt != null) {
               // Three outcomes: a new expiry reschedules with it, an exception reschedules with
               // the previously stored expiry as a retry, and null ends the chain without
               // rescheduling.
               boolean renewalSucceeded = false;
               try {
                  // Passes the value given at construction, not the expiry just read, and
                  // renewToken only checks that it is non-null and forwards it as tokenExpiresAt.
                  jwtTokenExpiresAt = renewToken(_clientId, _sessionInfo, _jwtTokenExpiresAt);
                  if (jwtTokenExpiresAt != null) {
                     renewalSucceeded = true;
                  }
               } catch (Exception e) {
                  // Retries against the expiry read before the call; if it has passed, the delay
                  // tiers give 0, so the retry fires at once.
                  scheduleJwtTokenRenewal(_clientId, _sessionInfo, jwtTokenExpiresAt);
                  renewalSucceeded = false;
               }

               // A null result, for example after an HTTP client error, is not rescheduled.
               if (renewalSucceeded) {
                  scheduleJwtTokenRenewal(_clientId, _sessionInfo, jwtTokenExpiresAt);
               }
            } else {
               _logger.info("Token is null. Won't renew. This is probably because another" +
                  " session with the same clientID already logged out.");
            }
         } catch (IllegalStateException e) {
            // The renewal task is not rescheduled.
            _logger.error("IllegalStateException while running token renewal for: " + _sessionInfo
               + "\n" + e.getMessage(), e);
         } catch (Exception ex) {
            _logger.error("Failed to renew token for " + _sessionInfo, ex);
         } finally {
            LogUtil.removeRequestInfoFromLogContext();
         }
      }
   }

   /**
    * Exchanges the stored refresh token for new tokens at the provider's token endpoint and stores
    * them under clientId. Returns the new absolute expiry in milliseconds, or null when no expiry
    * was given, the response is null or the server returned a 4xx error. Other exceptions
    * propagate, and JwtTokenRenewer then retries.
    */
   private Long renewToken(
      String clientId,
      SessionUtil.HashedSessionInfo sessionInfo,
      Long jwtTokenExpiresAt) throws Exception {
      // Refresh token and provider info are read from session data shared by all sessions with
      // this clientId.
      if (jwtTokenExpiresAt != null) {
         String refreshToken = (String) SessionUtil.getData(TOKEN_REFRESH, clientId);
         Object identityProviderInfo = SessionUtil.getData(VC_IDP_INFO, clientId);
         // Validate.notNull throws NullPointerException, which JwtTokenRenewer treats like any
         // other failure and retries.
         Validate.notNull(identityProviderInfo, "Identity provider info must not be null");
         ProvidersTypes.Info oauth2ProviderInfo = (ProvidersTypes.Info) identityProviderInfo;
         Oauth2RefreshTokenRequestParams.Oauth2RefreshTokenRequestParamsBuilder refreshTokenParamsBuilder =
            Oauth2RefreshTokenRequestParams.builder();
         // The Oauth2 and Oidc branches set the same request fields from their own configuration;
         // only Oidc adds extra query parameters.
         if (oauth2ProviderInfo.getConfigTag() == ProvidersTypes.ConfigType.Oauth2) {
            refreshTokenParamsBuilder.baseUrl(
               getSidecarUrl(oauth2ProviderInfo.getOauth2().getTokenEndpoint()).toString())
               .clientId(oauth2ProviderInfo.getOauth2().getClientId())
               .clientSecret(oauth2ProviderInfo.getOauth2().getClientSecret())
               .grantType(GRANT_TYPE)
               .mediaType(MediaType.APPLICATION_FORM_URLENCODED)
               .refreshToken(refreshToken)
               .tokenExpiresAt(jwtTokenExpiresAt)
               .refreshBefore(REFRESH_JWT_TOKEN_BEFORE);
         } else if (oauth2ProviderInfo.getConfigTag() == ProvidersTypes.ConfigType.Oidc) {
            // The token endpoint goes through getSidecarUrl, so the request uses the sidecar or
            // localhost address rather than the provider's own URI.
            refreshTokenParamsBuilder.baseUrl(
               getSidecarUrl(oauth2ProviderInfo.getOidc().getTokenEndpoint()).toString())
               .clientId(oauth2ProviderInfo.getOidc().getClientId())
               .clientSecret(oauth2ProviderInfo.getOidc().getClientSecret())
               .grantType(GRANT_TYPE)
               .mediaType(MediaType.APPLICATION_FORM_URLENCODED)
               .refreshToken(refreshToken)
               .tokenExpiresAt(jwtTokenExpiresAt)
               .refreshBefore(REFRESH_JWT_TOKEN_BEFORE);

            // Preserve the extra providerQueryParams supplied by IDP if any
            Map<String, List<String>> extraQueryParams = oauth2ProviderInfo.getOidc().getAuthQueryParams();
            // Added only when the provider supplied some, so an empty map leaves the builder's
            // default untouched.
            if(MapUtils.isNotEmpty(extraQueryParams)) {
               refreshTokenParamsBuilder.extraQueryParams(extraQueryParams);
            }
         }

         // Only HttpClientErrorException is caught here; server errors and I/O failures leave the
         // method as exceptions.
         try {
            Oauth2CommonUtility.Oauth2AuthTokenResponse authResponse = null;
            Oauth2Helper helper = new Oauth2Helper();
            // With sidecar URLs the helper is called without a RestTemplate; otherwise a template
            // is built with the trust manager reloaded on every renewal and the shared backoff
            // period.
            if (_sidecarUrlService.sidecarUrlsEnabled()) {
               authResponse = helper.handleRefreshTokenFilterRequest(refreshTokenParamsBuilder.build());
            } else {
               RestTemplate restTemplate = Oauth2Helper.getOauthRestTemplate(
                     3,
                     Oauth2Util.REST_CLIENT_EXPONENTIAL_BACKOFF_PERIOD,
                     _oauth2TrustManager.reloadOauth2TrustManager());
               authResponse = helper.handleRefreshTokenFilterRequest(refreshTokenParamsBuilder.build(), restTemplate);
            }

            // A null response yields null, which ends the renewal chain.
            if (authResponse == null) return null;

            // Each token is overwritten only when the response carries one, so a response without
            // a new refresh token keeps the old one for the next round.
            if (authResponse.getCspRefreshToken() != null) {
               SessionUtil.setData(TOKEN_REFRESH, authResponse.getCspRefreshToken(), clientId);
            } else {
               _logger.info("refresh token issued in response to the initial token request is within the SSO period");
            }

            if (authResponse.getCspAuthToken() != null) {
               SessionUtil.setData("csp-auth-token", authResponse.getCspAuthToken(), clientId);
            }

            if(authResponse.getIdToken() != null) {
               SessionUtil.setData("token-id", authResponse.getIdToken(), clientId);
            }

            // Expiry is measured from the time the response arrived: expiresIn of 1800 gives now
            // plus 1,800,000 ms.
            long now = System.currentTimeMillis();
            long tokenExpiresAt = now + TimeUnit.SECONDS.toMillis(authResponse.getExpiresIn());
            SessionUtil.setData(TOKEN_EXPIRES_AT, tokenExpiresAt, clientId);
            _logger.info("Token renewed for " + sessionInfo + " new Token expiration time in minutes : "
               + tokenExpiresAt / ONE_MINUTE);
            return tokenExpiresAt;
         } catch (HttpClientErrorException e) {
            // Logs the status and body because the caller only sees null and cannot tell why
            // renewal stopped.
            StringBuilder errorMessageBuilder = new StringBuilder("Exception while refreshing token.")
               .append("Authorization server responded with status ")
               .append(e.getStatusCode())
               .append(" and body ")
               .append(e.getResponseBodyAsString());

            _logger.error(errorMessageBuilder.toString());
            // Returning null instead of rethrowing stops retries for 4xx responses, which
            // JwtTokenRenewer does not reschedule.
            return null;
         }
      }

      // Reached only when a null expiry was passed in.
      return null;
   }

   /**
    * Uses the localhost URL only when both federation and sidecar URLs are enabled; otherwise the
    * sidecar service builds the URL with the authority chosen by getSidecarCa.
    */
   private URI getSidecarUrl(URI url) {
      if (_clientCapabilitiesService.isCspOidcFederationEnabled() &&
          _sidecarUrlService.sidecarUrlsEnabled()) {
         return Oauth2UrlUtil.getCspLocalhostUrl(url);
      } else {
         return _sidecarUrlService.createSidecarUrl(url, getSidecarCa());
      }
   }

   /**
    * VECS when _isVmc is false, OS when it is true.
    */
   private SidecarUrlService.CertificateAuthority getSidecarCa() {
      return !_isVmc ? SidecarUrlService.CertificateAuthority.VECS :
                       SidecarUrlService.CertificateAuthority.OS;
   }

   /**
    * Tracks the scheduled renewal futures of each clientId, so a whole chain can be cancelled at
    * once and a late reschedule after session end is caught.
    */
   private static class SessionManager {

      /**
       * A copy-on-write set lets endSession and cleanupFinishedTasks iterate while scheduler
       * threads add futures without locking.
       */
      private final ConcurrentMap<String, CopyOnWriteArraySet<ScheduledFuture<?>>>
            _tokenRenewalTasksByClientId = new ConcurrentHashMap<>();
      /**
       * Passed to cancel so that a renewal already in progress on its thread is interrupted too.
       */
      private static final boolean CANCEL_RUNNING_TASKS = true;

      /**
       * Creates a fresh set only when none exists, so a second session with the same clientId
       * shares the first session's set.
       */
      void startSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         CopyOnWriteArraySet<ScheduledFuture<?>> tasksSet = new CopyOnWriteArraySet<>();
         // putIfAbsent keeps any set already stored for this clientId, so endSession still
         // cancels the futures in it.
         _tokenRenewalTasksByClientId.putIfAbsent(clientId, tasksSet);
      }

      /**
       * Removal comes before cancelling, so any reschedule racing with this call finds no set and
       * cancels its own future in addRenewalTask.
       */
      void endSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         // A null result means the client was never registered or was already ended, which is only
         // logged.
         Set<ScheduledFuture<?>> renewalTasks =
               _tokenRenewalTasksByClientId.remove(clientId);
         if (renewalTasks == null) {
            String hashedClientId = SessionUtil.getHashedClientId(clientId);
            _logger.warn("Renewal tasks is null: clientId " + hashedClientId);
            return;
         }

         // Cancelling futures that are already done has no effect, so done futures not yet pruned
         // are harmless here.
         for (Future<?> renewalTask : renewalTasks) {
            renewalTask.cancel(CANCEL_RUNNING_TASKS);
         }
      }

      <T> void addRenewalTask(String clientId, ScheduledFuture<T> renewalTask) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         // A missing set means endSession has already run or startSession never did, so the new
         // future is cancelled instead of stored.
         Set<ScheduledFuture<?>> tasks = _tokenRenewalTasksByClientId.get(clientId);
         // If there is no list it might has been concurrently deleted by endSession
         if (tasks == null) {
            renewalTask.cancel(CANCEL_RUNNING_TASKS);
            return;
         }
         tasks.add(renewalTask);
      }

      /**
       * Called from afterExecute on a scheduler thread after each round and removes futures that
       * report done, cancelled ones included.
       */
      void cleanupFinishedTasks(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         CopyOnWriteArraySet<ScheduledFuture<?>> tasks = _tokenRenewalTasksByClientId.get(clientId);
         int size;
         // Size is captured only to size the list; the set can change during the loop, which the
         // copy-on-write iterator tolerates.
         if (tasks == null || (size = tasks.size()) == 0) {
            return;
         }

         // Done futures are collected first and removed in one removeAll, which copies the backing
         // array once instead of once per future.
         List<ScheduledFuture<?>> doneTasks = new ArrayList<>(size);
         for (ScheduledFuture<?> task : tasks) {
            if (task.isDone()) {
               doneTasks.add(task);
            }
         }
         // removeAll depends on the wrapper's equals and hashCode delegating to the inner future.
         if (doneTasks.size() > 0) {
            tasks.removeAll(doneTasks);
         }
      }
   }

   /**
    * Decorates the scheduler's own future with the clientId, and otherwise delegates every call to
    * it, so scheduling, cancelling and completion behave as for the inner future.
    */
   private static class RunnableScheduledFutureWrapper<T> implements RunnableScheduledFuture<T> {
      private final RunnableScheduledFuture<T> _future;
      private final String _clientId;
      private final String _hashedClientId;

      /**
       * All three arguments are required; decorateTask always supplies the clientId and its hash.
       */
      public RunnableScheduledFutureWrapper(RunnableScheduledFuture<T> future, String clientId,
            String hashedClientId) {
         Validate.notNull(future);
         Validate.notNull(clientId);
         Validate.notNull(hashedClientId);

         _future = future;
         _clientId = clientId;
         _hashedClientId = hashedClientId;
      }

      public String getClientId() {
         return _clientId;
      }

      @SuppressWarnings("unused")
      public String getHashedClientId() {
         return _hashedClientId;
      }

      @Override
      public long getDelay(TimeUnit unit) {
         return _future.getDelay(unit);
      }

      /**
       * Delay-queue ordering follows the inner future, so decorating does not change when tasks
       * fire.
       */
      @Override
      public int compareTo(Delayed o) {
         return _future.compareTo(o);
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         return _future.cancel(mayInterruptIfRunning);
      }

      @Override
      public boolean isCancelled() {
         return _future.isCancelled();
      }

      @Override
      public boolean isDone() {
         return _future.isDone();
      }

      @Override
      public T get() throws InterruptedException, ExecutionException {
         return _future.get();
      }

      @Override
      public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
         return _future.get(timeout, unit);
      }

      /**
       * Running the wrapper runs the inner future, which calls JwtTokenRenewerScheduledTask.run
       * and marks the future done before afterExecute.
       */
      @Override
      public void run() {
         _future.run();
      }

      @Override
      public boolean isPeriodic() {
         return _future.isPeriodic();
      }

      /**
       * Equal to another wrapper with an equal inner future, or to a plain ScheduledFuture that
       * equals the inner one, so set lookups work with either form.
       */
      @Override
      public boolean equals(Object obj) {
         if (obj == this) return true;
         if (obj == null) return false;
         if (obj instanceof RunnableScheduledFutureWrapper<?>) {
            RunnableScheduledFutureWrapper<?> other = (RunnableScheduledFutureWrapper<?>)obj;
            boolean eq = _future.equals(other._future);
            return eq;
         } else if (obj instanceof ScheduledFuture<?>) {
            ScheduledFuture<?> other = (ScheduledFuture<?>)obj;
            boolean eq = _future.equals(other);
            return eq;
         }

         return false;
      }

      /**
       * Matches equals by using the inner future's hash, so a wrapper and its inner future land in
       * the same hash bucket.
       */
      @Override
      public int hashCode() {
         return _future.hashCode();
      }

   }
}
