package com.vmware.vsphere.client.vm.cloudpatch.error;

/**
 * The exception that will be thrown if
 * a relocate or clone operation on a VM on VMC fails,
 * because credentials needed to be supplied.
 * If invalid credentials are supplied, then we will see a
 * {@link CloudCredentialsInvalidError} instead.
 */
@SuppressWarnings("serial")
public class CloudCredentialsRequiredError extends Exception {
    public CloudCredentialsRequiredError() {
    }
    /**
     * Keeps the raw failure as the cause; no localized message is set here.
     */
    public CloudCredentialsRequiredError(Throwable cause) {
        super(cause);
    }
}
