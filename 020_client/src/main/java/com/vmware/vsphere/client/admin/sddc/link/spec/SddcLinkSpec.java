package com.vmware.vsphere.client.admin.sddc.link.spec;

/**
 * Plain request holder with public fields; nothing here checks that any is set.
 */
public class SddcLinkSpec {
    public String hostname;
    public String username;
    public String password;

    /**
     * If specified, VAPI operations will be invoked against this trusted thumbprint of the server
     * In addition (if username/password are specified), third-party STS authentication will require
     * this trusted thumbprint
     */
    public String trustedThumbprint;
}
