package com.vmware.vsphere.client.library;

import com.vmware.content.LibraryModel;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Model used for content library creation. Holds validated parameters from the UI.
 */
public class CreateLibrarySpec {
   /**
    * Parameters for creating a library. The fields are public and are not checked in this class.
    * The Boolean fields are wrapper objects, so each can be null as well as true or false, and
    * unboxing a null one throws NullPointerException.
    */
   public String name;
   public String description;
   public String vcServiceGuid;
   public LibraryModel.LibraryType type;

   // Publishing related properties
   public Boolean isAuthBasic;
   public Boolean isStreamOptimized;
   public Boolean isExternallyPublished;
   // Credentials for local publishing
   public String localPublishedUsername;
   public String localPublishedPassword;

   // Subscription related properties
   // The following apply when using SSL endpoint for the source library
   public String sslThumbprint;
   public String subscriptionUrl;
   public String subscribedUsername;
   public String subscribedPassword;
   public Boolean createLocalCopy;

   // Storage related properties
   public String storageFileSystemPath;
   public ManagedObjectReference[] datastoreRefs;

   public Boolean useFilesystem;
   public Boolean useDatastore;
   public String securityPolicyId;
}
