/*
 * Keeps each SSO session's SAML token alive by renewing it ahead of expiry, over and over, until
 * the session ends. sessionStarted registers the client id with the SessionManager and schedules a
 * one-shot task on the scheduler pool. The delay comes from the token's remaining lifetime. When
 * that task fires, it hands an SsoTokenRenewer to a second executor. The renewer renews the token,
 * stores it back under the client id and schedules the next renewal, so the tasks form a chain.
 * The SessionManager holds each client's futures: sessionEnded removes and cancels them, and
 * afterExecute prunes finished ones.
 */
package com.vmware.vsphere.client.security.sso;

import com.google.common.base.Preconditions;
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
import java.util.List;
import java.util.Locale;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes care of requesting renewal of sso tokens.
 */
public class SsoTokenLifetimeManager implements UserSessionListener, com.vmware.vise.util.AutoCloseable {

   private final SsoService _ssoService;
   private final SsoEnablementChecker _ssoEnablementChecker;

   private final ThreadFactory _schedulerThreadFactory = new WorkerThreadFactory(
         "SsoTokenRenewalScheduler");
   /**
    * Three core threads. Every task scheduled here is wrapped so that it carries its client id,
    * which afterExecute needs to find the client's task set.
    */
   private final ScheduledThreadPoolExecutor _renewTokenScheduler
         = new ScheduledThreadPoolExecutor(3, _schedulerThreadFactory) {
            @Override
            protected <V> RunnableScheduledFuture<V> decorateTask(
                  Runnable runnable, RunnableScheduledFuture<V> task) {
               // The raw Runnable passed to schedule arrives here, so anything other than an
               // SsoTokenRenewerScheduledTask fails this cast with a ClassCastException.
               SsoTokenRenewerScheduledTask scheduledTask
                     = (SsoTokenRenewerScheduledTask) runnable;
               String clientId = scheduledTask.getClientId();
               String hashedClientId = SessionUtil.getHashedClientId(clientId);
               return new RunnableScheduledFutureWrapper<V>(
                        task, clientId, hashedClientId);
            }

            @Override
            protected void afterExecute(Runnable runnable, Throwable t) {
               // afterExecute receives the decorated task, which is always the wrapper built in
               // decorateTask.
               RunnableScheduledFutureWrapper<?> future
                     = (RunnableScheduledFutureWrapper<?>) runnable;
               String clientId = future.getClientId();
               // By now the one-shot future that just ran reports done, so it is pruned together
               // with any other done or cancelled futures. Without this, the client's set would
               // gain one entry for every renewal cycle.
               _sessionManager.cleanupFinishedTasks(clientId);
            }
         };

   private static final String SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME
         = "SsoTokenRenewalExecutor";
   private final ThreadFactory _executorThreadFactory = new WorkerThreadFactory(
         SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME);
   /**
    * Runs the actual renewal calls. Submissions the pool rejects are logged and passed on to
    * CallerRunsPolicy.
    */
   private final ThreadPoolExecutor _renewTokenExecutor
               = ThreadPoolFactory.newFlexibleThreadPool(
                        0, // Don't keep any threads alive
                        Integer.MAX_VALUE,
                        _executorThreadFactory,
                        new LoggingRejectedExecutionHandler(
                              new ThreadPoolExecutor.CallerRunsPolicy(),
                              SSO_TOKEN_RENEWAL_EXECUTOR_POOL_NAME));

   private static final Log _logger = LogFactory
                                    .getLog(SsoTokenLifetimeManager.class);
   /**
    * Durations in milliseconds; the thresholds and margins used by getTokenRenewalTime.
    */
   private static final long THIRTY_SECONDS = 30 * 1000;
   private static final long ONE_MINUTE = 60 * 1000;
   private static final long ONE_MINUTE_AND_A_HALF = 90 * 1000;
   private static final long TWO_MINUTES = 120 * 1000;
   private static final long FIVE_MINUTES = 5 * 60 * 1000;
   private static final long TEN_MINUTES = 10 * 60 * 1000;

   /**
    * Shared by the listener callbacks, the scheduler hooks and the renewers running on executor
    * threads.
    */
   private final SessionManager _sessionManager = new SessionManager();

   public SsoTokenLifetimeManager(
         SsoService ssoService, SsoEnablementChecker ssoEnablementChecker) {
      ValidationUtil.paramsNotNull(ssoService, ssoEnablementChecker);
      this._ssoService = ssoService;
      this._ssoEnablementChecker = ssoEnablementChecker;

      // Allow unused core threads to terminate when there is no more work to do
      _renewTokenScheduler.setKeepAliveTime(60, TimeUnit.SECONDS);
      // The keep-alive must be set first, because allowCoreThreadTimeOut(true) rejects a zero
      // keep-alive time with an IllegalArgumentException.
      _renewTokenScheduler.allowCoreThreadTimeOut(true);
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      if (!_ssoEnablementChecker.isSsoEnabled()) {
         // SSO functionality will be off, skip processing.
         return;
      }

      HttpSession session = event.getSession();

      HashedSessionInfo sessionInfoObject
            = SessionUtil.getSessionInfoObject(session);
      String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         String stackTrace = ExceptionUtil.getCurrentStackTrace();
         String errorMessage = "The session is not associated with a clientId"
               + '\n' + stackTrace;
         _logger.error(errorMessage);
         throw new IllegalStateException(
               "The session is not associated with a clientId");
      }

      SamlToken ssoToken = AuthSessionUtil.getSsoToken(session);
      if (ssoToken == null) {
         /*
          * We cannot start the token renewal job without having a token,
          * so fail quickly instead of letting the session continue.
          */
         _logger.warn("Token missing from " + sessionInfoObject
               + ". Will not start a token renewal job.");
         throw new IllegalArgumentException(
               Util.getLocalizedString("sso.session.invalid"));
      }

      String hashedSessionId = SessionUtil.getHashedSessionId(session);
      _logger.info("Registering session: " + hashedSessionId);
      try {
         // This must run before scheduling: addRenewalTask cancels a future whose client id has no
         // registered set. If startSession fails, the first renewal is therefore cancelled as soon
         // as it is scheduled.
         _sessionManager.startSession(clientId);
      } catch (Exception e) {
         // Don't want to fail login because of this.
         _logger.error("Failure while executing startSession", e);
      }

      /*
       * If sessionStarted is called two times an additional
       * SsoTokenRenewer task will be scheduled.
       * Failures while scheduling the renewal do not fail the session.
       */
      try {
         // Failures here are only logged, so login continues without renewal and the token can
         // expire.
         scheduleTokenRenewal(clientId, sessionInfoObject, ssoToken);
      } catch (Exception e) {
         _logger.error("Failure while scheduling token renewal", e);
      }
   }

   @Override
   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // No SSO-related cleanup is needed if SSO is not enabled
      try {
         // If this check throws, the code falls through and still tries to end the session.
         if (!_ssoEnablementChecker.isSsoEnabled()) {
            return;
         }
      } catch (Exception e) {
         // If there is an error, fine. Continue and try to revoke. Probably
         // won't succeed, though.
      }

      HttpSession session = event.getSession();
      String sessionId = SessionUtil.getSessionInfo(session);
      // This may be null; endSession then throws a NullPointerException, which the catch below
      // logs.
      String clientId = SessionUtil.getClientId(session);

      _logger.info("Revoking session: " + sessionId);
      try {
         // Sessions that share a client id share one task set, so ending any one of them cancels
         // renewal for all of them.
         _sessionManager.endSession(clientId);
      } catch (Exception e) {
         // Don't want to fail logout because of this.
         _logger.error("Failure while executing endSession: " + sessionId, e);
      }
   }

   @Override
   public void close() {
      // Queued renewals are dropped and running workers are interrupted; neither pool accepts work
      // afterwards.
      _renewTokenScheduler.shutdownNow();
      _renewTokenExecutor.shutdownNow();
   }

   private void scheduleTokenRenewal(String clientId,
         HashedSessionInfo sessionInfo, SamlToken token) {
      // These asserts only take effect when assertions are enabled.
      assert(clientId != null);
      assert(token != null);

      // A fallback is built here so that SsoTokenRenewer always gets a non-null session info when
      // it is created from this method.
      if (sessionInfo == null) {
         String hashedClientId = SessionUtil.getHashedClientId();
         sessionInfo = new HashedSessionInfo(null, hashedClientId);
      }
      SsoTokenRenewerScheduledTask task = new SsoTokenRenewerScheduledTask(
            clientId, sessionInfo);

      long delay = getTimeToExpiration(token);
      // Example: a freshly renewed 8-hour token has 28,800,000 ms left, which falls in the
      // ten-minutes-or-more branch, so the renewal fires after 28,500,000 ms, five minutes before
      // expiry.
      long tokenRenewalTime = getTokenRenewalTime(delay, sessionInfo);
      ScheduledFuture<?> future = _renewTokenScheduler.schedule(
            task, tokenRenewalTime, TimeUnit.MILLISECONDS);

      // The future returned by schedule is the wrapper built in decorateTask, so SessionManager
      // stores wrappers.
      _sessionManager.addRenewalTask(clientId, future);

      StringBuilder builder = new StringBuilder();
      builder.append(sessionInfo).append(", ");
      builder.append("Token expiration time: ");
      builder.append(token.getExpirationTime())
             .append('\n');
      builder.append("Token renewal scheduled approximately for: ");
      // Only approximate, because it takes a fresh clock reading rather than the one used by
      // getTimeToExpiration.
      Date renewalDate = new Date(new Date().getTime() + tokenRenewalTime);
      builder.append(renewalDate);
      _logger.info(builder);
   }

   private static long getTimeToExpiration(SamlToken token) {
      Date expirationTime = token.getExpirationTime();
      long now = System.currentTimeMillis();

      // The result is negative for a token that has already expired, which getTokenRenewalTime
      // maps to an immediate renewal.
      return (expirationTime.getTime() - now);
   }

   /**
    * The result is never negative, because each branch subtracts no more than its own lower bound.
    * For example, 100 s left gives 40 s, 240 s left gives 150 s, 420 s left gives 300 s, and
    * anything under 60 s, including negative values, gives 0.
    */
   private static long getTokenRenewalTime(long timeToExp,
         HashedSessionInfo sessionInfo) {

      final long timeToRenewal;

      if (timeToExp < THIRTY_SECONDS) {
         _logger.error(
               "Token has less than 30 seconds left. "
                     + "Scheduling immediate renewal. " + sessionInfo);
         timeToRenewal = 0;
      } else if (timeToExp < ONE_MINUTE) {
         _logger.warn(
               "Token has less than 1 minute left. "
                     + "Scheduling immediate renewal. " + sessionInfo);
         timeToRenewal = 0;
      } else if (timeToExp < TWO_MINUTES) {
         _logger.warn("Token has less than 2 minutes left. " + sessionInfo);
         timeToRenewal = timeToExp - ONE_MINUTE;
      } else if (timeToExp < (FIVE_MINUTES)) {
         _logger.warn("Token has less than 5 minutes left. " + sessionInfo);
         timeToRenewal = timeToExp - ONE_MINUTE_AND_A_HALF;
      } else if (timeToExp < TEN_MINUTES) {
         _logger.warn("Token has less than 10 minutes left. " + sessionInfo);
         timeToRenewal = timeToExp - TWO_MINUTES;
      } else {
         timeToRenewal = timeToExp - FIVE_MINUTES;
      }

      return timeToRenewal;
   }

   /**
    * Runs on a scheduler thread and only submits the renewal, so the blocking renewal call runs on
    * the executor pool. The scheduled future therefore completes as soon as the submit returns,
    * and cancelling it afterwards cannot interrupt a renewal already in progress.
    */
   private class SsoTokenRenewerScheduledTask implements Runnable {

      private final String _clientId;
      private final HashedSessionInfo _sessionInfo;

      SsoTokenRenewerScheduledTask(String clientId,
            HashedSessionInfo sessionInfo) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         this._clientId = clientId;
         this._sessionInfo = sessionInfo;
      }

      @Override
      public void run() {
         // _sessionInfo is non-null here, because scheduleTokenRenewal replaces a null value
         // before it creates this task.
         SsoTokenRenewer renewer = new SsoTokenRenewer(_clientId, _sessionInfo);
         _renewTokenExecutor.submit(renewer);
      }

      /**
       * Read by decorateTask to tag the scheduled future.
       */
      public String getClientId() {
         return _clientId;
      }
   }

   private class SsoTokenRenewer implements Runnable {

      private final String _clientId;
      private final HashedSessionInfo _sessionInfo;

      SsoTokenRenewer(String clientId, HashedSessionInfo sessionInfo) {
         assert(clientId != null);
         assert(sessionInfo != null);
         this._clientId = clientId;
         this._sessionInfo = sessionInfo;
      }

      @Override
      public void run() {

         try {
            // The log context is set per thread and cleared in finally, because executor threads
            // are reused by other tasks.
            LogUtil.putSessionInfoIntoLogContext(_sessionInfo);

            _logger.info("Beginning renewal of token for " + _sessionInfo);

            // The token is looked up by client id, not by session, so all sessions sharing a
            // client id renew the same stored token.
            SamlToken ssoToken = AuthSessionUtil.getSsoToken(_clientId);
            if (ssoToken != null) {
               SamlToken renewSsoToken = renewToken(
                     _clientId, _sessionInfo, ssoToken);
               // Scheduling from inside the renewer keeps the chain going. If renewToken throws,
               // no next task is scheduled, and renewal stops for this client until a new session
               // starts.
               scheduleTokenRenewal(_clientId, _sessionInfo, renewSsoToken);
            } else {
               // This scenario is expected to happen when another session with
               // the same clientId logs out.
               _logger.info("Token is null. Won't renew. This is probably "
                     + "because another session with the same clientID "
                     + "already logged out.");
            }
         } catch (IllegalStateException e) {
            /*
             * Thrown e.g. when the session has already been invalidated,
             * in which case the token cannot be renewed.
             */
            String message
                  = "IllegalStateException while running token renewal for: "
                  + _sessionInfo + '\n' + e.getMessage();
            // Only logged; the exception does not reach the executor.
            _logger.error(message, e);
         } catch (Exception e) {
            _logger.error("Failed to renew token for " + _sessionInfo, e);
         } finally {
            LogUtil.removeRequestInfoFromLogContext();
         }
      }

      /**
       * The renewed token is stored under the client id before it is returned, so the next run of
       * the chain reads it instead of the old token.
       */
      private SamlToken renewToken(String clientId,
            HashedSessionInfo sessionInfo, SamlToken ssoToken)
            throws Exception {
         // Requested lifetime of the renewed token: 8 hours
         SamlToken renewToken = _ssoService.renewToken(
               ssoToken, 28800000L);
         // This must happen before rescheduling; otherwise the next run would renew the expired
         // original token.
         AuthSessionUtil.setSsoToken(renewToken, clientId);
         _logger.info("Token renewed for " + sessionInfo + ". "
                      + "Token expiration time: " +
                                       renewToken.getExpirationTime());
         return renewToken;
      }
   }

   private static class SessionManager {

      /**
       * Maps each client id to its pending futures. The copy-on-write set lets cleanup iterate
       * while renewer threads add new futures concurrently.
       */
      private final ConcurrentMap<String,
                  CopyOnWriteArraySet<ScheduledFuture<?>>> _tokenRenewalTasksByClientId
            = new ConcurrentHashMap<String, CopyOnWriteArraySet<ScheduledFuture<?>>>();

      /**
       * Passed to cancel, which interrupts the task if it is currently running.
       */
      private static final boolean CANCEL_RUNNING_TASKS = true;

      /**
       * A second session with the same client id keeps the existing set, so earlier futures stay
       * tracked.
       */
      void startSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         CopyOnWriteArraySet<ScheduledFuture<?>> set
            = new CopyOnWriteArraySet<ScheduledFuture<?>>();
         // putIfAbsent keeps any set already registered for this clientId.
         _tokenRenewalTasksByClientId.putIfAbsent(clientId, set);
      }

      void endSession(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         Set<ScheduledFuture<?>> tasks
               = _tokenRenewalTasksByClientId.remove(clientId);
         // Reached when the session never registered, for example because SSO was off at start or
         // startSession failed, or when the set was already removed by an earlier end.
         if (tasks == null) {
            String hashedClientId = SessionUtil.getHashedClientId(clientId);
            String message = "Renewal tasks is null: clientId " + hashedClientId;
            _logger.warn(message);
            return;
         }
         for (Future<?> task : tasks) {
            task.cancel(CANCEL_RUNNING_TASKS);
         }
      }

      <T> void addRenewalTask(String clientId, ScheduledFuture<T> tokenRenewalTask) {
         Preconditions.checkNotNull(clientId, "clientId is null");
         Set<ScheduledFuture<?>> tasks
               = _tokenRenewalTasksByClientId.get(clientId);
         /*
          * In case of a "race condition" between endSession and scheduling,
          * we want to be sure that we don't leave an orphan task in the queue.
          */
         if (tasks == null) {
            // The session ended between scheduling and registration, so the task is cancelled
            // rather than left in the queue with nothing to cancel it later.
            tokenRenewalTask.cancel(CANCEL_RUNNING_TASKS);
         } else {
            tasks.add(tokenRenewalTask);
         }
      }

      void cleanupFinishedTasks(String clientId) {
         Preconditions.checkNotNull(clientId, "clientId is null");

         CopyOnWriteArraySet<ScheduledFuture<?>> set
               = _tokenRenewalTasksByClientId.get(clientId);
         if (set == null) {
            return;
         }

         // An empty set needs no scan.
         int size = set.size();
         if (size == 0) {
            return;
         }

         List<ScheduledFuture<?>> finishedTasks = new ArrayList<ScheduledFuture<?>>(size);
         for (ScheduledFuture<?> task : set) {
            boolean done = task.isDone();
            if (done) {
               finishedTasks.add(task);
            }
         }

         if (finishedTasks.size() > 0) {
            // removeAll matches entries by equals, which the wrapper delegates to its wrapped
            // future.
            set.removeAll(finishedTasks);
         }
      }
   }

   /**
    * Delegates every Future and Delayed method to the executor's own task and adds the client ids.
    * equals and hashCode follow the wrapped future, so the wrapper matches a set entry that holds
    * either it or its wrapped future.
    */
   private static class RunnableScheduledFutureWrapper<T>
         implements RunnableScheduledFuture<T> {

      private final RunnableScheduledFuture<T> _future;
      private final String _clientId;
      private final String _hashedClientId;

      public RunnableScheduledFutureWrapper(
            RunnableScheduledFuture<T> future,
            String clientId,
            String hashedClientId) {
         ValidationUtil.paramsNotNull(future, clientId, hashedClientId);
         _future = future;
         _clientId = clientId;
         _hashedClientId = hashedClientId;
      }

      /**
       * Used by afterExecute to find the set to clean.
       */
      public String getClientId() {
         return _clientId;
      }

      public String getHashedClientId() {
         return _hashedClientId;
      }

      @Override
      public long getDelay(TimeUnit unit) {
         return _future.getDelay(unit);
      }

      @Override
      public int compareTo(Delayed other) {
         return _future.compareTo(other);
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
         // Delegating keeps the executor's own run logic, including marking a one-shot task done.
         _future.run();
      }

      @Override
      public boolean isPeriodic() {
         return _future.isPeriodic();
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (obj instanceof RunnableScheduledFutureWrapper) {
            RunnableScheduledFutureWrapper other
               = (RunnableScheduledFutureWrapper) obj;
            // Two wrappers are equal when they wrap equal futures, whatever their client ids.
            return _future.equals(other._future);
         } else if (obj instanceof ScheduledFuture) {
            ScheduledFuture<?> other = (ScheduledFuture<?>) obj;
            // A plain ScheduledFuture is compared directly with the wrapped future.
            return _future.equals(other);
         }
         return false;
      }

      @Override
      public int hashCode() {
         return _future.hashCode();
      }
   }
}
