/*
 * Combines the subscription and connectivity checks into a login decision and keeps the latest
 * one. check runs the subscription check first and queries connectivity only for a SUBSCRIBED
 * server. It stores the combined result in a volatile field that getLastCheck returns without
 * running any check.
 */
package com.vmware.vsphere.client.security.oauth2.subscription.impl;

import com.vmware.vsphere.client.security.oauth2.subscription.ConnectivityChecker;
import com.vmware.vsphere.client.security.oauth2.subscription.LoginRestrictionChecker;
import com.vmware.vsphere.client.security.oauth2.subscription.SubscriptionChecker;

public class LoginRestrictionCheckerImpl implements LoginRestrictionChecker {
   
   private final SubscriptionChecker _subscriptionChecker;
   private final ConnectivityChecker _connectivityChecker;
   
   /**
    * Holds the result for the last performed login check.
    */
   private volatile LoginCheckResult _lastCheck;
   
   public LoginRestrictionCheckerImpl(SubscriptionChecker subscriptionChecker,
         ConnectivityChecker connectivityChecker) {
      _subscriptionChecker = subscriptionChecker;
      _connectivityChecker = connectivityChecker;
      // Until the first check runs, getLastCheck reports this placeholder: not subscribed,
      // connectivity unknown, normal login.
      _lastCheck = new LoginCheckResult(SubscriptionChecker.SubscriptionCheckResult.NOT_SUBSCRIBED,
            ConnectivityChecker.ConnectivityCheckResult.UNKNOWN, LoginType.NORMAL);
   }
   
   @Override
   public LoginCheckResult getLastCheck() {
      return _lastCheck;
   }
   
   @Override
   public LoginCheckResult check() {
      // The volatile write makes the new result visible to getLastCheck callers on other threads.
      _lastCheck = checkInternal();
      return _lastCheck;
   }

   /**
    * Runs the server subscription and connectivity checks and returns their results and the determined login type
    */
   private LoginCheckResult checkInternal() {
      SubscriptionChecker.SubscriptionCheckResult subscriptionCheckResult =
            _subscriptionChecker.check();

      // NOT_SUBSCRIBED and UNKNOWN alike give a normal login, and the connectivity checker is
      // never called for them.
      if (!SubscriptionChecker.SubscriptionCheckResult.SUBSCRIBED.equals(subscriptionCheckResult)) {
         return new LoginCheckResult(subscriptionCheckResult,
               ConnectivityChecker.ConnectivityCheckResult.UNKNOWN, LoginType.NORMAL);
      }

      ConnectivityChecker.ConnectivityCheckResult connectivityCheckResult =
            _connectivityChecker.check();
      LoginType loginType;

      // Any connectivity result other than CONNECTED, including UNKNOWN, denies login to a
      // subscribed server.
      if (!ConnectivityChecker.ConnectivityCheckResult.CONNECTED
            .equals(connectivityCheckResult)) {
         loginType = LoginType.DENIED;
      } else {
         loginType = LoginType.NORMAL;
      }

      return new LoginCheckResult(subscriptionCheckResult,
            connectivityCheckResult, loginType);
   }
}
