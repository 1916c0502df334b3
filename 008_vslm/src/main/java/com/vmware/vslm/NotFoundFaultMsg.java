/*
 * Checked exception for the urn:vslm NotFoundFault that holds its NotFound bean for callers.
 */
package com.vmware.vslm;

import com.vmware.vim25.NotFound;

import javax.xml.ws.WebFault;

@WebFault(name = "NotFoundFault", targetNamespace = "urn:vslm")
public class NotFoundFaultMsg extends Exception {
    
    private NotFound faultInfo;

    public NotFoundFaultMsg(String message, NotFound notFoundFault) {
        super(message);
        this.faultInfo = notFoundFault;
    }

    /**
     * Chains the cause so getCause can return it; the bean is stored unchanged.
     */
    public NotFoundFaultMsg(String message, NotFound notFoundFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = notFoundFault;
    }

    public NotFound getFaultInfo() {
        return this.faultInfo;
    }
}
