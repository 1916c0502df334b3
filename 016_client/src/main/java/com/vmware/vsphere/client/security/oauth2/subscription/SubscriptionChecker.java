package com.vmware.vsphere.client.security.oauth2.subscription;

public interface SubscriptionChecker {
   /**
    * UNKNOWN is distinct from NOT_SUBSCRIBED, so callers handle three states.
    */
   enum SubscriptionCheckResult {
      SUBSCRIBED,
      NOT_SUBSCRIBED,
      UNKNOWN,
   }

   /**
    * This method checks the subscription status.
    * @return {@link SubscriptionCheckResult}
    */
   SubscriptionCheckResult check();
}
