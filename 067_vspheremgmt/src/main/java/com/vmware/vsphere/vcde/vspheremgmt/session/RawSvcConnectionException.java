/*
 * Unchecked wrapper RawSvcConnection throws carrying the cause of a failed login.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

public class RawSvcConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RawSvcConnectionException(Throwable cause) {
        super(cause);
    }
}
