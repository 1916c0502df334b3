package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for evicting a library
 */
public class EvictLibrarySpec {
}
