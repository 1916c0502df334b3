package com.vmware.vsphere.client.libraryItem.specs;

import java.net.URI;

/**
 * Spec chosen to provide all the necessary info to copy an existing content
 * library item to a destination content library.
 */
public class CopyLibraryItemSpec {
   // URI of the library item to copy
   public URI sourceLibraryItemUri;

   // URI of the destination library
   public URI selectedLibraryUri;

   // Name of the cloned item
   public String itemName;

   // Description of the cloned item
   public String itemDescription;
}
