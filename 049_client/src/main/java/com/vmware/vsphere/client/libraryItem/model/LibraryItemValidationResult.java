/*
 * Outcome of checking a transfer: a completion flag, per-file upload endpoints, and session state.
 */
package com.vmware.vsphere.client.libraryItem.model;

import java.util.List;

public class LibraryItemValidationResult {
   public boolean                     isComplete;
   public List<LibraryItemEndpointInfo> endPointList;
   public LibraryItemState            libraryItemState;
}
