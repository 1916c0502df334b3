/*
 * Request data holding only a hostname string.
 */
package com.vmware.vsphere.client.admin.sddc.link.spec;

public class SddcUnlinkSpec {
    public String hostname;
}
