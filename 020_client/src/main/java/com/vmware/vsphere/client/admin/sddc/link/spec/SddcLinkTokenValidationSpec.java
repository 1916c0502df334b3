package com.vmware.vsphere.client.admin.sddc.link.spec;

/**
 * Plain request holder; both thumbprints are null when the user has trusted none.
 */
public class SddcLinkTokenValidationSpec {
    public String hostname;
    public String username;
    public String password;
    // The user-provided trusted server thumbprint (if a validation error occurred before)
    public String trustedThumbprint;
    // The user-provided trusted STS thumbprint (if overriding the one of the server)
    public String tsTrustedThumbprint;
}
