package com.vmware.vsphere.client.library.specs;

import com.vmware.content.library.SubscriptionsTypes;

/**
 * Subscription specification DTO for creating subscription
 */
public class CreateSubscriptionSpec {
   /**
    * Content library create spec for the subscribed library, carried unchanged.
    */
   public SubscriptionsTypes.CreateSpecSubscribedLibrary createSpecSubscribedLibrary;
}
