package com.vmware.vsphere.client.vm;

/**
 * VM refresh specification.
 */
public class VmRefreshSpec {

}
