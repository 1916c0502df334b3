/*
 * Adds no fields, so edit requests carry exactly what KmipServerInfoSpec carries.
 */
package com.vmware.vsphere.client.folder.keyServers;

public class KmipEditServerInfoSpec extends KmipServerInfoSpec {
}
