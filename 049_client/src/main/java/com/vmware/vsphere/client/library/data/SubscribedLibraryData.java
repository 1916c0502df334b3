package com.vmware.vsphere.client.library.data;

import com.vmware.content.library.StorageBacking;

import java.net.URI;
import java.util.List;

/**
 * Data model object representing Subscribed Library
 */
public class SubscribedLibraryData {
   // Subscribed library id
   public String id;
   
   // Subscribed library name
   public String name;
   
   // Subscribed library description
   public String description;
   
   // Subscribed library last sync time
   public String lastSyncTime;
   
   // Subscribed library backings
   public List<StorageBacking> storageBackings;
   
   // Source library from the subscription
   public URI sourceLibrary;
   
   // Subscription URL from the subscription info
   public URI subscriptionUrl;   
   
   // Subscribed Library icon
   public String subscribedLibraryIconClass = "vx-icon-subscribed-library";
}
