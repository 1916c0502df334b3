package com.vmware.vsphere.client.libraryItem.specs;

/**
 * This class is used by one of the com.vmware.vsphere.client.library.Library APIs.
 * It delivers the necessary library to that API that allows it to invoke the
 * library item export operation.
 */
public class ExportLibraryItemSpec {
}
