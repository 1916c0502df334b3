package com.vmware.vsphere.client.library.specs;

import com.vmware.content.library.SubscriptionsTypes;

/**
 * Subscription specification DTO for editing a subscription
 */
public class EditSubscriptionSpec {
   /**
    * Placement update for the subscription identified by subscriptionId.
    */
   public SubscriptionsTypes.UpdateSpecPlacement updateSpecPlacement;

   public String subscriptionId;
}
