package com.vmware.vsphere.client.h5.host.vmdp.spec;

/**
 * Spec for refreshing the PCI (DirectPath) device configuration of a host; it carries no data,
 * its type alone selects the refresh.
 */
public class HostVmdpRefreshSpec {
}
