/*
 * Defines the global login check. Its result combines subscription status, cloud connectivity and
 * the resulting login type, and the interface offers a fresh check and the last one.
 * BreakGlassLoginFilterImpl reads getLastCheck and, when the type is not NORMAL, builds a per-user
 * copy with its own login type and username.
 */
package com.vmware.vsphere.client.security.oauth2.subscription;

import javax.annotation.Nullable;

public interface LoginRestrictionChecker {
   class LoginCheckResult {
      public final SubscriptionChecker.SubscriptionCheckResult subscriptionCheckResult;
      public final ConnectivityChecker.ConnectivityCheckResult connectivityCheckResult;
      public final LoginType loginType;
      @Nullable public final String username;

      /**
       * Global results carry no user, so this form leaves the username null.
       */
      public LoginCheckResult(
         final SubscriptionChecker.SubscriptionCheckResult subscriptionCheckResult,
         final ConnectivityChecker.ConnectivityCheckResult connectivityCheckResult,
         final LoginType loginType) {
         this(subscriptionCheckResult, connectivityCheckResult, loginType, null);
      }

      public LoginCheckResult(
         final SubscriptionChecker.SubscriptionCheckResult subscriptionCheckResult,
         final ConnectivityChecker.ConnectivityCheckResult connectivityCheckResult,
         final LoginType loginType,
         @Nullable final String username) {
         this.subscriptionCheckResult = subscriptionCheckResult;
         this.connectivityCheckResult = connectivityCheckResult;
         this.loginType = loginType;
         this.username = username;
      }

      /**
       * BreakGlassLoginFilterImpl appends a reason suffix to this line when it denies a login.
       */
      public String toLogString() {
         return String.format(
            "Login check result: isSubscribed: %s, isConnectedToCloud: %s, loginType: %s, username: %s",
            subscriptionCheckResult,
            connectivityCheckResult,
            loginType,
            username);
      }
   }

   enum LoginType {
      DENIED,
      NORMAL,
      EMERGENCY,
   }

   LoginCheckResult check();
   LoginCheckResult getLastCheck();
}
