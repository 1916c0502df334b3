package com.vmware.vsphere.client.vm.cloudpatch.error;

import com.vmware.vsphere.client.vm.util.Util;

/**
 * The exception that will be thrown if
 * an operation on a VM on VMC fails,
 * because invalid credentials were supplied.
 */
@SuppressWarnings("serial")
public class CloudCredentialsInvalidError extends Exception {
    public CloudCredentialsInvalidError() {
    }

    /**
     * Uses the localized invalid-credentials text as the message, so callers can show it directly
     * while the raw failure stays as the cause.
     */
    public CloudCredentialsInvalidError(Exception cause) {
        super(Util.getLocalizedString("compatibilityError.invalidCloudCredentials"), cause);
    }

    public CloudCredentialsInvalidError(String message, Exception cause) {
        super(message, cause);
    }
}
