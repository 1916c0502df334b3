/*
 * Wraps a ManagedObjectNotFound fault bean in a checked exception, so a JAX-WS call can throw it
 * while callers still read the bean through getFaultInfo.
 */
package com.vmware.vsphere;

import javax.xml.ws.WebFault;

/**
 * The SOAP fault detail element named here, in namespace urn:eam, is what maps to this exception.
 */
@WebFault(name = "ManagedObjectNotFoundFault", targetNamespace = "urn:eam")
public class ManagedObjectNotFoundFaultMsg extends java.lang.Exception {
    
    private ManagedObjectNotFound faultInfo;

    public ManagedObjectNotFoundFaultMsg(String message, ManagedObjectNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ManagedObjectNotFoundFaultMsg(String message, ManagedObjectNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ManagedObjectNotFound getFaultInfo() {
        return this.faultInfo;
    }
}
