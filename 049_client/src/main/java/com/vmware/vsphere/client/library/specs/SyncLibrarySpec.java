package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for syncing a library
 */
public class SyncLibrarySpec {
}
