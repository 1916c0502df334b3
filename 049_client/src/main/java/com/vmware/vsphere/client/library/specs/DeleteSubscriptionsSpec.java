package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for deleting subscriptions
 */
public class DeleteSubscriptionsSpec {
   /**
    * Identifiers of the subscriptions to delete in this request.
    */
   public String[] subscriptions;
}
