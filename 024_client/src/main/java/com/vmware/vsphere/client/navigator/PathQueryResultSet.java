/*
 * Result of one path query: object chains, the id of the answered spec, and any error.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vise.core.model.data;

@data(base = "Object")
public class PathQueryResultSet {

   public ObjectChainElement[] paths;
   
   public String pathQuerySpecId;
   
   public Exception error;
   
   /**
    * A shared zero-length array; it has no slots, so sharing it cannot leak changes.
    */
   public static final PathQueryResultSet[] EMPTYSET = {};
}
