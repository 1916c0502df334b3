/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.vmware.vsphere.client.hostprofile.data;

public class ResetHostCustomizationsSpec {
}
