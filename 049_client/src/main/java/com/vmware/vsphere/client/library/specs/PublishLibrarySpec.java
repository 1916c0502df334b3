package com.vmware.vsphere.client.library.specs;

import java.net.URI;
import java.util.List;

/**
 * Subscription specification DTO for publishing a content library
 */
public class PublishLibrarySpec {
   /**
    * Subscriptions to publish the library to, given as URIs.
    */
   public List<URI> subscriptions;
}
