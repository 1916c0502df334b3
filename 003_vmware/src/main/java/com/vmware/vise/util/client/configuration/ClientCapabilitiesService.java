package com.vmware.vise.util.client.configuration;

/**
 * The capabilities of the web client in the environment it runs in.
 */
public interface ClientCapabilitiesService {
   /**
    * @return whether sign-in is federated with the cloud identity provider
    */
   boolean isCspOidcFederationEnabled();

   /**
    * @return whether sign-in is restricted while the subscription is not in order
    */
   boolean restrictLoginForSubscription();

   /**
    * @return whether the datastore file browser can download and upload through
    *       the manager server
    */
   boolean isFileBrowserDownloadUploadFromVcEnabled();
}
