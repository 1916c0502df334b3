/*
 * Keeps each logged-in client's SSO tokens alive by renewing them before they expire. When a
 * session starts, each token stored under its own issuer domain gets a delay worked out from its
 * expiry and is queued on a small scheduled pool. When that delay passes, the queued task hands
 * the renewal to a separate executor, which calls the SSO service, stores the new token and queues
 * the next renewal, or retries in five minutes if renewal fails. A shared SessionManager holds the
 * pending futures for each client id: ending a session removes and cancels them, and the
 * scheduler's afterExecute hook drops finished ones.
 */
package com.vmware.vsphere.client.security.sso;

import com.google.common.base.Preconditions;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.sso.tokenmgmt.TokenEx;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.LoggingRejectedExecutionHandler;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.session.SessionUtil.HashedSessionInfo;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.security.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements SSO token renewal.
 * It has a scheduled thread pool that executes token renewal jobs.
 */
public class SsoTokenLifetimeManager implements UserSessionListener, com.vmware.vise.util.AutoCloseable {
   private final SsoService _ssoService;
   private final SsoEnablementChecker _ssoEnablementChecker;
   /**
    * Lifetime in seconds asked for on every renewal; with the two-argument constructor it is 8
    * hours, that is 28800.
    */
   private final long _ssoTokenLifetimeSecs;
   
   private final ThreadFactory _schedulerThreadFactory = new WorkerThreadFactory("SsoTokenRenewalScheduler");
   /**
    * Three core threads that only wait out delays and hand work off. The overrides attach the
    * client id to every queued future so finished futures can be pruned per client.
    */
   private final ScheduledThreadPoolExecutor _renewTokenScheduler = new ScheduledThreadPoolExecutor(3, _schedulerThreadFactory){

      @Override
      protected <V> RunnableScheduledFuture<V> decorateTask(
            Runnable runnable, RunnableScheduledFuture<V> task) {
         
         // The cast relies on scheduleTokenRenewal being the only caller of schedule here, so
         // every Runnable arriving is a SsoTokenRenewerScheduledTask.
         SsoTokenRenewerScheduledTask ssoTokenRenewerScheduledTask = (SsoTokenRenewerScheduledTask)runnable;
         String clientId = ssoTokenRenewerScheduledTask.getClientId();
         String hashedClientId = SessionUtil.getHashedClientId(clientId);
         
         // ScheduledThreadPoolExecutor.schedule returns the decorated task, so the futures that
         // addRenewalTask stores and that endSession cancels are these wrappers.
         RunnableScheduledFutureWrapper<V> wrappedTask = new RunnableScheduledFutureWrapper<V>(task, clientId, hashedClientId);
         return wrappedTask;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void afterExecute(Runnable runnable, Throwable t) {

         // The Runnable passed here is the decorated wrapper, not the original task. Its run has
         // already returned, so its own future already reports done and gets pruned.
         RunnableScheduledFutureWrapper<Object> wrapper = (RunnableScheduledFutureWrapper<Object>)runnable;
         final String clientId = wrapper.getClientId();
         
         _sessionManager.cleanupFinishedTasks(clientId);
      }
   };
   
   private static final String SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME = "SsoTokenRenewalExecutor";
   private final ThreadFactory _executorThreadFactory = new WorkerThreadFactory(SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME);
   /**
    * Zero core threads and an unbounded maximum. The rejection handler wraps CallerRunsPolicy, so
    * a rejected renewal runs on the submitting scheduler thread instead of being dropped.
    */
   private final ThreadPoolExecutor _renewTokenExecutor = ThreadPoolFactory.newFlexibleThreadPool(
         0, 
         Integer.MAX_VALUE, 
         _executorThreadFactory,
         new LoggingRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy(), SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME));

   private static final Log _logger = LogFactory.getLog(SsoTokenLifetimeManager.class);
   
   /**
    * Thresholds in milliseconds, matching the units returned by getTimeToExpiration.
    */
   private static final long THIRTY_SECONDS = 30 * 1000;
   private static final long ONE_MINUTE = 60 * 1000;
   private static final long ONE_MINUTE_AND_A_HALF = 90 * 1000;
   private static final long TWO_MINUTES = 120 * 1000;
   private static final long FIVE_MINUTES = 300 * 1000;
   private static final long TEN_MINUTES = 600 * 1000;

   /**
    * Shared by the session callbacks, the scheduler hook and the renewal tasks on pool threads, so
    * its methods must tolerate concurrent calls.
    */
   private final SessionManager _sessionManager = new SessionManager();
   
   public SsoTokenLifetimeManager(SsoService ssoService, SsoEnablementChecker ssoEnablementChecker) {
      this(ssoService, ssoEnablementChecker, 8, TimeUnit.HOURS);
   }
   
   public SsoTokenLifetimeManager(SsoService ssoService, SsoEnablementChecker ssoEnablementChecker, 
         long ssoTokenLifetime, TimeUnit ssoTokenLifetimeUnit) {
      
      ValidationUtil.paramsNotNull(ssoService, ssoEnablementChecker);
      // A zero or negative lifetime is rejected here rather than at the first renewal.
      Validate.isTrue(ssoTokenLifetime > 0);
      Validate.notNull(ssoTokenLifetimeUnit);
      _ssoService = ssoService;
      _ssoEnablementChecker = ssoEnablementChecker;
      
      // Core threads die after 60 idle seconds, so the scheduler holds no threads while nothing is
      // pending.
      _renewTokenScheduler.setKeepAliveTime(60, TimeUnit.SECONDS);
      _renewTokenScheduler.allowCoreThreadTimeOut(true);
      
      // For example, 8 HOURS converts to 28800 seconds.
      _ssoTokenLifetimeSecs = ssoTokenLifetimeUnit.toSeconds(ssoTokenLifetime);
   }
   
   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception {    
      
      // With SSO disabled nothing is tracked for this session, and sessionEnded returns early too.
      if (! _ssoEnablementChecker.isSsoEnabled()) {
         return; 
      }
      
      HttpSession session = event.getSession();
      
      HashedSessionInfo sessionInfo = SessionUtil.getSessionInfoObject(session);
      String clientId = SessionUtil.getClientId(session);
      // A session without a client id cannot be keyed in SessionManager, so it fails here before
      // any state changes.
      if (clientId == null) {
         String stackTrace = ExceptionUtil.getCurrentStackTrace();
         String errorMsg = "The session is not associated with a clientId"; 
         _logger.error(errorMsg + "\n" + stackTrace);
         throw new IllegalStateException(errorMsg);
      }
      
      Map<SsoDomain, TokenEx> allSsoTokens = AuthSessionUtil.getAllSsoTokenExs(clientId);
      
      // An SSO session with no tokens is rejected with a localized message, which the caller sees
      // as an exception.
      if (allSsoTokens.isEmpty()) { 
         _logger.warn("No tokens exist for " + sessionInfo + ". Will not start a token renewal job.");
         throw new IllegalArgumentException(Util.getLocalizedString("sso.session.invalid"));
      }
      
      String hashedSessionId = SessionUtil.getHashedSessionId(session);
      _logger.info("Registering session: " + hashedSessionId);
      
      // A failure here is only logged, and scheduling still goes ahead. If no set exists for the
      // client, addRenewalTask cancels each new future at once.
      try {
         _sessionManager.startSession(clientId);
      } catch (Exception e) {
         _logger.error("Failure while executing startSession", e);
      }
      
      try {
         // Only a token whose map key equals its own issuer domain is renewed. A token stored
         // under one domain but issued by another is skipped. The set collapses entries that
         // TokenEx considers equal.
         final Set<TokenEx> renewableTokens = new HashSet<TokenEx>();
         for (Map.Entry<SsoDomain, TokenEx> entry : allSsoTokens.entrySet()) {
            final SsoDomain ssoDomain = entry.getKey();
            final TokenEx tokenEx = entry.getValue();
            final SsoDomain issuerDomain = tokenEx.getIssuerSsoDomain();

            if (ssoDomain.equals(issuerDomain)) {
               renewableTokens.add(tokenEx);
            }
         }

         for (TokenEx tokenEx : renewableTokens) {
            scheduleTokenRenewal(clientId, sessionInfo, tokenEx);
         }
      } catch (Exception e) {
         // One failing token ends the loop, so later tokens get no renewal. The failure is logged,
         // not rethrown.
         _logger.error("Failure while scheduling token renewal", e);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {   
      // Errors from the checker are swallowed, so cleanup still runs if the check itself fails.
      try {
         if (! _ssoEnablementChecker.isSsoEnabled()) {
            return; 
         }
      } catch (Exception e) {}
      
      HttpSession session = event.getSession();
      String sessionInfo = SessionUtil.getSessionInfo(session);
      // A null client id makes endSession throw from its precondition; that exception is caught
      // and logged below.
      String clientId = SessionUtil.getClientId(session);

      // Stop renewing tokens of this clientId.
      _logger.info("Revoking session: " + sessionInfo);
      
      try {
         _sessionManager.endSession(clientId);
      } catch (Exception e) {
         _logger.error("Failure while executing endSession: " + sessionInfo, e);
      }
   }
   
   public void close() {
      // Both pools drop queued work and interrupt running threads. The per-client sets in
      // SessionManager are left as they are.
      _renewTokenScheduler.shutdownNow();
      _renewTokenExecutor.shutdownNow();
   }
   
   private void scheduleTokenRenewal(String clientId, final HashedSessionInfo sessionInfo, TokenEx tokenThatMustBeRenewed) {
      SamlToken token = tokenThatMustBeRenewed.getToken();
      long expirationTime = getTimeToExpiration(token);
      // Example: a token expiring in 20 minutes gives a delay of 15 minutes.
      long renewalDelay = getTokenRenewalTime(expirationTime, sessionInfo);

      scheduleTokenRenewal(clientId, sessionInfo, tokenThatMustBeRenewed, renewalDelay, TimeUnit.MILLISECONDS);
   }

   private void scheduleTokenRenewal(String clientId, HashedSessionInfo sessionInfo, TokenEx tokenThatMustBeRenewed, long renewalDelay, 
         TimeUnit renewalDelayUnit) {
      
      assert clientId != null;
      assert tokenThatMustBeRenewed != null;
      
      // SsoTokenRenewer asserts a non-null sessionInfo, so a placeholder without a session is
      // built here to keep that rule.
      if(sessionInfo == null){
         String hashedClientId = SessionUtil.getHashedClientId();
         sessionInfo = new HashedSessionInfo(null, hashedClientId);
      }

      final SsoDomain issuerDomain = tokenThatMustBeRenewed.getIssuerSsoDomain();
      final SsoTokenRenewerScheduledTask renewTokenTask = new SsoTokenRenewerScheduledTask(clientId, sessionInfo,  issuerDomain);
      
      SamlToken token = tokenThatMustBeRenewed.getToken();
      // Scheduled before being registered. If the session ended in between, addRenewalTask finds
      // no set and cancels this future.
      ScheduledFuture<?> future = _renewTokenScheduler.schedule(renewTokenTask, renewalDelay, renewalDelayUnit);
      _sessionManager.addRenewalTask(clientId, future);
      
      StringBuilder logMessage = new StringBuilder();
      logMessage.append(sessionInfo);
      logMessage.append(", Token expiration time: ");
      logMessage.append(token.getExpirationTime());
      logMessage.append('\n');
      logMessage.append("Token renewal scheduled approximately for: ");
      // Approximate, because it is measured from now rather than from the moment of scheduling.
      logMessage.append(new Date(new Date().getTime() + renewalDelay));
      _logger.info(logMessage);
   }
   
   /**
    * Returns the time from now to the expiration in milliseconds.
    * This could be a negative number.
    */
   private static long getTimeToExpiration(SamlToken token) {
      Date expirationDate = token.getExpirationTime();
      long currentTime = System.currentTimeMillis();
      // Uses the local clock, so the result is negative once the token has expired.
      long timeToExpiration = expirationDate.getTime() - currentTime;
      return  timeToExpiration;
   }
   
   private static long getTokenRenewalTime(long expirationTime, HashedSessionInfo sessionInfo) {
      // Negative values land here as well. Both this branch and the next return 0; they differ
      // only in log level.
      if (expirationTime < THIRTY_SECONDS) {
         _logger.error("Token has less than 30 seconds left. Scheduling immediate renewal. " + sessionInfo);
         return 0;
      }
      if (expirationTime < ONE_MINUTE) {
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
         // Renew the token 5 minutes before expiration.
         return expirationTime - FIVE_MINUTES;
      }
   }
   
   /**
    * ScheduledTask that is scheduled when token renewal is needed. 
    */
   private class SsoTokenRenewerScheduledTask implements Runnable {
      private final String _clientId;
      private final HashedSessionInfo _sessionInfo;
      private final SsoDomain _domainWhoseTokenMustBeRenewed;
      
      /**
       * Holds only the client id and domain, not the token. The renewer reads the current token
       * when it runs, so a token stored in the meantime is the one renewed.
       */
      SsoTokenRenewerScheduledTask(String clientId, HashedSessionInfo sessionInfo, SsoDomain domainWhoseTokenMustBeRenewed) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         _clientId = clientId;
         _sessionInfo = sessionInfo;
         _domainWhoseTokenMustBeRenewed = domainWhoseTokenMustBeRenewed;
      }

      @Override
      public void run() {

         /*
          * Execute the task in a separate "executor" thread pool. 
          */
         SsoTokenRenewer task = new SsoTokenRenewer(_clientId, _sessionInfo, 
               _domainWhoseTokenMustBeRenewed);
         // The executor's future is not kept. SessionManager can therefore only cancel the delayed
         // scheduled task, not a renewal already handed off. An ended session stops the chain when
         // the next schedule is cancelled in addRenewalTask.
         _renewTokenExecutor.submit(task);
      }
      
      /**
       * Read by decorateTask to tag the scheduled future with its client.
       */
      public String getClientId() {
         return _clientId;
      }
   }
   
   /**
    * Code that does the actual renewal of the SSO token.
    */
   private class SsoTokenRenewer implements Runnable {
      private final String _clientId;
      private final HashedSessionInfo _sessionInfo;

      private final SsoDomain _domainWhoseTokenMustBeRenewed;

      SsoTokenRenewer(String clientId, HashedSessionInfo sessionInfo, 
            SsoDomain domainWhoseTokenMustBeRenewed) {
         assert clientId != null;
         assert sessionInfo != null;
         this._clientId = clientId;
         this._sessionInfo = sessionInfo;
         this._domainWhoseTokenMustBeRenewed = domainWhoseTokenMustBeRenewed;
      }
      
      @Override
      public void run() {
         try {
            // Sets the session into the logging context of this pooled thread. The finally block
            // clears it, so a later task on the thread does not log under the wrong session.
            LogUtil.putSessionInfoIntoLogContext(_sessionInfo);
            _logger.info("Beginning renewal of token for " + _sessionInfo);
            // Use the token currently stored for this client and domain.
            SamlToken token = AuthSessionUtil.getSsoToken(_domainWhoseTokenMustBeRenewed, _clientId);

            // A null token ends the chain for this domain, because nothing is scheduled again.
            if (token != null) {
               boolean renewalSucceeded = false;
                  try {
                     // On failure the old token is rescheduled at a fixed five minutes rather than
                     // by its expiry. The TokenEx is built with this domain as its issuer.
                     token = renewToken(_clientId, _sessionInfo, token, _domainWhoseTokenMustBeRenewed);
                     renewalSucceeded = true;
                  } catch (Exception e) {
                     /*
                      * When the renewal fails, retry the renewal in 5 minutes
                      * instead of immediately
                      */
                     scheduleTokenRenewal(_clientId, _sessionInfo, 
                           new TokenEx(token, _domainWhoseTokenMustBeRenewed), 5, 
                           TimeUnit.MINUTES);
                  }
               
               // Scheduling after success uses the renewed token's expiry, so each renewal sets
               // the delay for the next one.
               if (renewalSucceeded) {
                  scheduleTokenRenewal(_clientId, _sessionInfo, new TokenEx(token, _domainWhoseTokenMustBeRenewed));
               }
            } else {
               _logger.info("Token is null. Won't renew. This is probably because another session" + 
                                       " with the same clientID already logged out.");
            }
         } catch (IllegalStateException e) {
            // Any exception that reaches here, including one thrown while scheduling the retry,
            // stops this token's chain, because no further renewal is queued.
            _logger.error("IllegalStateException while running token renewal for: " + _sessionInfo + "\n" + e.getMessage(), e);
         } catch (Exception ex) {
            _logger.error("Failed to renew token for " + _sessionInfo, ex);
         } finally {
            LogUtil.removeRequestInfoFromLogContext();
         }
      }
      
      /** Renews an SSO token and stores the renewed token for the client.
       * 
       * @param ssoDomainOfStsServer the SSO domain whose STS renews the token
       * @return the renewed token
       *  */
      private SamlToken renewToken(String clientId, HashedSessionInfo sessionInfo, SamlToken token, SsoDomain ssoDomainOfStsServer) throws Exception {      
         // Asks the STS of the given domain for a new token with the configured lifetime. A
         // failure propagates to run, which queues the five-minute retry.
         token = _ssoService.renewToken(ssoDomainOfStsServer, token, _ssoTokenLifetimeSecs);
         // Storing the token under this domain for the client is what lets the next run's
         // getSsoToken find the renewed token.
         AuthSessionUtil.setSsoToken(ssoDomainOfStsServer, ssoDomainOfStsServer, token, clientId);
         _logger.info( "Token renewed for " + sessionInfo + ". Used STS of domain " + ssoDomainOfStsServer + 
               " for the renewal. Token expiration time: " + token.getExpirationTime() );
         
         return token;
      }
   }
   
   /**
    * Manages the lifetime of token renewal tasks for each session.
    * When a session starts an entry is created in the map. 
    * When new tasks are created they are added to the set in the map entry for the clientId associated with those tasks.
    * When a session ends its entry is removed from the map and tasks associated with it get cancelled.
    */
   private static class SessionManager {
      /**
       * Client id mapped to its pending futures. CopyOnWriteArraySet lets endSession and cleanup
       * iterate while renewal threads add tasks. Sessions sharing a client id share one set, so
       * ending any of them cancels renewals for all of them.
       */
      private final ConcurrentMap<String, CopyOnWriteArraySet<ScheduledFuture<?>>> _tokenRenewalTasksByClientId =
            new ConcurrentHashMap<String, CopyOnWriteArraySet<ScheduledFuture<?>>>();

      /**
       * Passed to cancel as mayInterruptIfRunning, so a running scheduled task is interrupted too.
       */
      private static final boolean CANCEL_RUNNING_TASKS = true;
      
      void startSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         final CopyOnWriteArraySet<ScheduledFuture<?>> tasksSet = new CopyOnWriteArraySet<ScheduledFuture<?>>();
         // putIfAbsent keeps any set already held for this clientId, so endSession still reaches
         // the futures in it.
         _tokenRenewalTasksByClientId.putIfAbsent(clientId, tasksSet);
      }
      
      void endSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         
         // Removing first means any addRenewalTask call that follows sees no set and cancels its
         // future.
         final Set<ScheduledFuture<?>> renewalTasks = _tokenRenewalTasksByClientId.remove(clientId);
         // No entry exists when startSession never ran for this client, for example with SSO
         // disabled earlier, or when another session with the same client id already ended.
         if (renewalTasks == null) {
            final String hashedClientId = SessionUtil.getHashedClientId(clientId);
            _logger.warn("Renewal tasks is null: clientId " + hashedClientId);
            return;
         }
         for (Future<?> renewalTask : renewalTasks) {
            //mayInterruptIfRunning is set to CANCEL_RUNNING_TASKS because we want to kill them
            renewalTask.cancel(CANCEL_RUNNING_TASKS);
         }
      }
      
      <T> void addRenewalTask(String clientId, ScheduledFuture<T> renewalTask) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         
         // A missing set means the session is gone, which is how a renewal chain stops after
         // logout.
         final Set<ScheduledFuture<?>> tasks = _tokenRenewalTasksByClientId.get(clientId);
         if (tasks == null) {
            // Cancel this task because the session of this client has ended
            renewalTask.cancel(CANCEL_RUNNING_TASKS);
            return;
         }
         
         tasks.add(renewalTask);
      }
      
      /**
       * isDone is true for both completed and cancelled futures, so both are dropped.
       */
      void cleanupFinishedTasks(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         
         final CopyOnWriteArraySet<ScheduledFuture<?>> tasks = _tokenRenewalTasksByClientId.get(clientId);
         if ((tasks == null) || ((tasks.size()) == 0) ) {
            return;
         }
         
         // Done tasks are collected first and then removed with one removeAll, instead of removing
         // them one by one from the copy-on-write set.
         final List<ScheduledFuture<?>> doneTasks = new ArrayList<ScheduledFuture<?>>(tasks.size());
         for (ScheduledFuture<?> task : tasks) {
            if (task.isDone()) {
               doneTasks.add(task);
            }
         }
         
         if (doneTasks.size() > 0) {
            tasks.removeAll(doneTasks);
         }
      }
   }
   
   /**
    * Delegates every future and delay operation to the executor's own task and only adds the
    * client id, so queue ordering and cancellation behave as for the unwrapped task.
    */
   private static class RunnableScheduledFutureWrapper<T> implements RunnableScheduledFuture<T> {
      private final RunnableScheduledFuture<T> _future;
      private final String _clientId;
      private final String _hashedClientId;
      
      public RunnableScheduledFutureWrapper(RunnableScheduledFuture<T> future, String clientId, String hashedClientId) {
         ValidationUtil.paramsNotNull(future, clientId, hashedClientId);
         this._future = future;
         this._clientId = clientId;
         this._hashedClientId = hashedClientId;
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

      @Override
      public int compareTo(Delayed o) {
         // Queue ordering follows the inner task's scheduled delay, so wrapping does not change
         // when tasks fire.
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

      @Override
      public void run() {
         // Runs the inner scheduled task, which in turn runs the SsoTokenRenewerScheduledTask.
         _future.run();
      }

      @Override
      public boolean isPeriodic() {
         return _future.isPeriodic();
      }
      
      /**
       * Equality and hash follow the inner future, so a wrapper equals both another wrapper around
       * the same task and that bare future itself.
       */
      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         
         if (obj == null) {
            return false;
         }
         
         if (obj instanceof RunnableScheduledFutureWrapper) {
            RunnableScheduledFutureWrapper<?> other = (RunnableScheduledFutureWrapper<?>) obj;
            boolean eq = _future.equals(other._future);
            return eq;
         }
         
         if (obj instanceof ScheduledFuture) {
            ScheduledFuture<?> other = (ScheduledFuture<?>)obj;
            boolean eq = _future.equals(other);
            return eq;
         }

         return false;
      }
      

      @Override
      public int hashCode() {
         return _future.hashCode();
      }
   }
}
