package com.vmware.vsphere.client.security.oauth2.subscription.impl;

import com.vmware.cis.license.subscription.Assignment;
import com.vmware.cis.license.subscription.AssignmentTypes;
import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.security.oauth2.subscription.SubscriptionChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link SubscriptionChecker} which checks the server
 * subscription status of the underlying vCenter server.
 * 
 */
public class SubscriptionCheckerImpl implements SubscriptionChecker {
   private static final Log _logger = LogFactory
         .getLog(SubscriptionCheckerImpl.class);

   private final Assignment _assignment;

   /**
    * Creates a new instance of the {@link SubscriptionCheckerImpl} class using
    * the specified VAPI {@link Assignment} object.
    * 
    * @param assignment
    *        the VAPI {@link Assignment} object to call.
    */
   public SubscriptionCheckerImpl(Assignment assignment) {
      _assignment = assignment;
   }

   /**
    * Any successful get() means subscribed, and the returned info is only logged. NotFound means
    * not subscribed, and any other API error gives UNKNOWN.
    */
   @Override
   public SubscriptionCheckResult check() {
      try {
         InvocationConfig invConfig = VapiUtil.newLocalNodeInvocationConfig();
         AssignmentTypes.Info subscriptionInfo = _assignment.get(invConfig);
         
         if (_logger.isDebugEnabled()) {
            _logger.debug("vCenter server subscription assignment info: "
               + subscriptionInfo);
         }

         // Server subscription assignment info is found. The vCenter server is
         // assigned to a subscription.
         return SubscriptionCheckResult.SUBSCRIBED;
      } catch (NotFound notFound) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "vCenter server is not registered for a subscription. Will continue with the normal login flow.");
         }
         // NotFound is handled before the general ApiError catch, so a missing assignment is not
         // reported as an error.
         return SubscriptionCheckResult.NOT_SUBSCRIBED;
      } catch (ApiError e) {
         _logger.error("Error getting the subscription status of the vCenter server.", e);
         // UNKNOWN is not SUBSCRIBED, so a failed lookup still lets login proceed normally.
         return SubscriptionCheckResult.UNKNOWN;
      }
   }

}
