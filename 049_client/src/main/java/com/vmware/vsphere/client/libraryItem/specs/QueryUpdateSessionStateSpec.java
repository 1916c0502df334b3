package com.vmware.vsphere.client.libraryItem.specs;

/**
 * Only the session id is carried, and it is null unless set.
 */
public class QueryUpdateSessionStateSpec {
   // Id of the current Update session
   public String updateSessionID;
}
