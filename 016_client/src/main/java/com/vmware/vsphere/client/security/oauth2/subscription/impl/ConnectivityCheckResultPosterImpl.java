/*
 * Posts the outcome of a login restriction check to the vCenter event log as a custom EventEx, off
 * the caller's thread. postConnectivityCheckEventAsync wraps the result in a task and hands it to
 * the injected executor. The task records its creation time when it is built, so a queued event
 * still carries the time of the check. When it runs, the task gets a service-principal vCenter
 * session from the provider, looks up the EventManager, builds the event with four key/value
 * arguments and posts it, logging out in a finally block. Exceptions are logged and not rethrown.
 */
package com.vmware.vsphere.client.security.oauth2.subscription.impl;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.extension.vcservice.CannotCreateVcServiceException;
import com.vmware.vise.vim.extension.vcservice.ServicePrincipalVcServiceProvider;
import com.vmware.vise.vim.extension.vcservice.VcServiceNotFound;
import com.vmware.vsphere.client.security.oauth2.subscription.ConnectivityCheckResultPoster;
import com.vmware.vsphere.client.security.oauth2.subscription.ConnectivityChecker;
import com.vmware.vsphere.client.security.oauth2.subscription.LoginRestrictionChecker;
import com.vmware.vsphere.client.security.oauth2.subscription.SubscriptionChecker;

import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the {@link EventManager} MOB to post {@link LoginConnectivityCheckEvent} to VPXD.
 */
public class ConnectivityCheckResultPosterImpl implements
      ConnectivityCheckResultPoster {

   private static final Log _logger = LogFactory.getLog(
         ConnectivityCheckResultPosterImpl.class);
   private static final String LOGIN_CONNECTIVITY_CHECK_EVENT_TYPE_ID =
         "com.vmware.vsphere.client.security.LoginConnectivityCheckEvent";
   /**
    * Reported as the event's user name instead of the user who tried to log in; that login name
    * travels in the separate Username argument.
    */
   private static final String VSPHERE_WEBCLIENT_SOLUTION_USER_NAME = "vsphere-webclient";
   private static final String USERNAME_EVENT_ARG_KEY = "Username";
   /**
    * Substituted for a null username, so the Username argument always carries a value.
    */
   private static final String NOT_APPLICABLE_USERNAME_EVENT_ARG_VALUE = "N/A";

   private final ServicePrincipalVcServiceProvider _servicePrincipalVcServiceProvider;

   private final ThreadPoolExecutor _postEventsExecutor;

   public ConnectivityCheckResultPosterImpl(
         ServicePrincipalVcServiceProvider servicePrincipalVcServiceProvider,
         ThreadPoolExecutor postEventsExecutor) {
      // Both dependencies are required: Validate.notNull throws NullPointerException at
      // construction rather than letting the failure surface later on a worker thread.
      _servicePrincipalVcServiceProvider = Validate.notNull(servicePrincipalVcServiceProvider);
      _postEventsExecutor = Validate.notNull(postEventsExecutor);
   }

   @Override
   public void postConnectivityCheckEventAsync(LoginRestrictionChecker.LoginCheckResult loginCheckResult) {
      // Returns at once. If the executor rejects the task, for example when it is saturated or
      // shut down, the executor's rejection policy decides what happens and no event is posted.
      _postEventsExecutor.execute(new PostLoginCheckResultTask(loginCheckResult));
   }

   private class PostLoginCheckResultTask implements Runnable {

      private final LoginRestrictionChecker.LoginCheckResult _loginCheckResult;
      /**
       * Captured in the constructor on the caller's thread, so the event reports when posting was
       * requested, not when the executor got round to running the task.
       */
      private final Calendar _eventCreatedTime;

      /**
       * Used to post {@link LoginConnectivityCheckEvent} information to VPXD.
       * 
       * @param loginCheckResult
       *        - the result of the last login check performed.
       */
      private PostLoginCheckResultTask(LoginRestrictionChecker.LoginCheckResult loginCheckResult) {
         _loginCheckResult = loginCheckResult;
         _eventCreatedTime = Calendar.getInstance();
      }

      @Override
      public void run() {
         try {
            // Each run opens its own session, and the finally block below logs it out whether
            // posting succeeds or fails.
            VcServiceImpl vcService =
                  _servicePrincipalVcServiceProvider.provide();
            try {
               ManagedObjectReference eventManagerRef =
                  vcService.getServiceInstanceContent().getEventManager();
               final EventManager eventManager =
                  (EventManager) vcService.getManagedObject(eventManagerRef);

               EventEx connectivityCheckEvent = new EventEx();
               connectivityCheckEvent.setCreatedTime(_eventCreatedTime);
               connectivityCheckEvent.setUserName(VSPHERE_WEBCLIENT_SOLUTION_USER_NAME);

               // The first three argument keys are the simple names of the result enum types, and
               // their values are the enum constant names, e.g. key SubscriptionCheckResult with
               // value SUBSCRIBED. A null result field would throw on name() and end up in the
               // generic catch at the bottom.
               KeyAnyValue subscriptionCheckArg = new KeyAnyValueImpl();
               subscriptionCheckArg
                     .setKey(SubscriptionChecker.SubscriptionCheckResult.class.getSimpleName());
               subscriptionCheckArg.setValue(_loginCheckResult.subscriptionCheckResult
                     .name());

               KeyAnyValue connectivityCheckArg = new KeyAnyValueImpl();
               connectivityCheckArg
                     .setKey(ConnectivityChecker.ConnectivityCheckResult.class.getSimpleName());
               connectivityCheckArg
                     .setValue(_loginCheckResult.connectivityCheckResult.name());

               KeyAnyValue loginTypeArg = new KeyAnyValueImpl();
               loginTypeArg.setKey(LoginRestrictionChecker.LoginType.class.getSimpleName());
               loginTypeArg.setValue(_loginCheckResult.loginType.name());

               KeyAnyValue usernameArg = new KeyAnyValueImpl();
               usernameArg.setKey(USERNAME_EVENT_ARG_KEY);
               usernameArg.setValue(_loginCheckResult.username == null ?
                     NOT_APPLICABLE_USERNAME_EVENT_ARG_VALUE
                     : _loginCheckResult.username);

               connectivityCheckEvent
                     .setEventTypeId(LOGIN_CONNECTIVITY_CHECK_EVENT_TYPE_ID);
               connectivityCheckEvent.setArguments(new KeyAnyValue[] {
                     subscriptionCheckArg, connectivityCheckArg, loginTypeArg,
                     usernameArg });

               try {
                  // An InvalidEvent from the server is only logged; the logout in the enclosing
                  // finally still runs.
                  eventManager.postEvent(connectivityCheckEvent, null);
               } catch (InvalidEvent e) {
                  _logger.error("Invalid event:", e);
               }
            } finally {
               vcService.logout();
            }
         } catch (VcServiceNotFound | CannotCreateVcServiceException e) {
            // Failure to obtain a session is logged separately from other errors.
            _logger.error("Cannot create VcService instance", e);
         } catch (Exception e) {
            // Catches every other exception, including runtime exceptions thrown while the event
            // is built, so none of them reaches the executor's worker thread.
            _logger.error("Some unexpected error occurred while logging the "
                  + "LoginConnectivityCheckEvent in vpxd event log", e);
         }
      }
   }

}
