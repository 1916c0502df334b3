package com.vmware.vsphere.client.h5.autodeploy.depot;

/**
 * DTO for initiating sync of a depot.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class DepotCheckUpdateSpec {
}
