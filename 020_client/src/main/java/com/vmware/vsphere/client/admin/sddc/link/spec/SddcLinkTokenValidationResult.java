/*
 * Holds a token string together with a trusted thumbprint string.
 */
package com.vmware.vsphere.client.admin.sddc.link.spec;

public class SddcLinkTokenValidationResult {
    public String token;
    public String trustedThumbprint;
}
