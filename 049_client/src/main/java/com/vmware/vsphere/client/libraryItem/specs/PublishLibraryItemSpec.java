package com.vmware.vsphere.client.libraryItem.specs;

import java.net.URI;
import java.util.List;

/**
 * subscriptions is null unless set, and it may also be empty.
 */
public class PublishLibraryItemSpec {
   // The list of library local subscription to publish the item to
   public List<URI> subscriptions;
}
