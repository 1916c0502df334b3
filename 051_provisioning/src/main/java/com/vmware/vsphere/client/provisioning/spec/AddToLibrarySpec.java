/*
 * Request fields for adding content to a content library item.
 */
package com.vmware.vsphere.client.provisioning.spec;

import java.net.URI;

public class AddToLibrarySpec {
   public String name;
   public String description;
   public URI contentLibrary;
   public URI libraryItem;
   public String[] exportFlags;
}
