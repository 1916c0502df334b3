package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for editing a library
 */
public class EditLibrarySpec {
   /**
    * Boxed Booleans can be null, so every flag here has three states: true, false or not supplied.
    */
   public Boolean isLocalLibrary;

   public Boolean isAuthBasic;

   /************** PUBLISH PROPERTIES **********************/
   public Boolean isPublished;

   public String publishUsername;

   public String publishPassword;

   /**
    * Current publish password, kept separate from the new publishPassword.
    */
   public String publishCurrentPassword;


   /************** SUBSCRIBE PROPERTIES **********************/
   public Boolean isSubscribed;

   public String sslThumbprint;

   public String subscribeUsername;

   public String subscribePassword;

   public String modifiedSubscriptionUrl;

   public Boolean createLocalCopy;

   public Boolean passwordHasChanged;

   public String securityPolicyId;

   // Used to unset the security policy
   public Boolean unsetSecurityPolicyId;
}
