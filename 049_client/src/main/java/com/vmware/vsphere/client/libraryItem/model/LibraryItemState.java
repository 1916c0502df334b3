package com.vmware.vsphere.client.libraryItem.model;

/**
 * enum describing the state of an upload session.
 */
public enum LibraryItemState {
   /**
    * Adding or reordering constants changes their ordinal values and compareTo results.
    */
   INITIALIZING, READY, MANIFEST_READY, COMPLETED, ERROR, UNKNOWN;
}
