/*
 * Declares an empty class with no fields or methods.
 */
package com.vmware.vsphere.client.cluster.ha;

public class FilterInfo {
}
