/*
 * Lets an InvalidControllerFault from urn:vslm surface as a checked exception holding the
 * InvalidController bean, which getFaultInfo hands back.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidController;

import javax.xml.ws.WebFault;

/**
 * Binds this class to the InvalidControllerFault element in the urn:vslm namespace for the JAX-WS
 * runtime.
 */
@WebFault(name = "InvalidControllerFault", targetNamespace = "urn:vslm")
public class InvalidControllerFaultMsg extends Exception {
    
    private InvalidController faultInfo;

    public InvalidControllerFaultMsg(String message, InvalidController invalidControllerFault) {
        super(message);
        this.faultInfo = invalidControllerFault;
    }

    public InvalidControllerFaultMsg(String message, InvalidController invalidControllerFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = invalidControllerFault;
    }

    public InvalidController getFaultInfo() {
        return this.faultInfo;
    }
}
