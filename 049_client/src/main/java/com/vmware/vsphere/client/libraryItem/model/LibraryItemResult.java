package com.vmware.vsphere.client.libraryItem.model;

import java.util.List;

/**
 * Both fields are null until set, and endPointList holds one entry per file.
 */
public class LibraryItemResult {

   /**
    * Session Id
    */
   public String sessionId;

   /**
    * Containing list of pairs< filename, endpoint>
    */
   public List<LibraryItemEndpointInfo> endPointList;
}
