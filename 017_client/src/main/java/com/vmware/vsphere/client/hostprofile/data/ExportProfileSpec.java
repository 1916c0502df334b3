/*
 * Declares no fields, so an instance carries no export request data.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class ExportProfileSpec {
}
