package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for deleting a library
 */
public class DeleteLibrarySpec {
}
