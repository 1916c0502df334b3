/*
 * Plain data holder pairing a library item URI and names with an ISO path and error messages.
 */
package com.vmware.vsphere.client.libraryItem.impl;

import java.net.URI;
import java.util.List;

public class LibraryItemModelWithIsoPath {
   public URI id;
   public String name;
   public String isoPath;
   public String friendlyName;
   public List<String> errorMessages;
}
