/*
 * Has no fields, so the instance alone serves as the request.
 */
package com.vmware.vsphere.client.storage;

public class DatastoreRefreshSpec {
}
