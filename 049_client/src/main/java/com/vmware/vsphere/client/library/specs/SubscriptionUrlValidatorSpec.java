/*
 * Holds what is needed to validate a subscription URL: a name, the URL, an SSL thumbprint, an
 * authentication flag and credentials.
 */
package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for validating subscriptions
 */
public class SubscriptionUrlValidatorSpec {
   public String name;

   public String subscriptionUrl;

   public String sslThumbprint;

   public Boolean isAuthBasic;

   public String username = "";

   public String password = "";
}
