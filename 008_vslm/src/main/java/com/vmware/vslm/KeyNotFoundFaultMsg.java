/*
 * Carries a KeyNotFound bean from the urn:vslm KeyNotFoundFault inside a checked exception with
 * its message text.
 */
package com.vmware.vslm;

import com.vmware.vim25.KeyNotFound;

import javax.xml.ws.WebFault;

@WebFault(name = "KeyNotFoundFault", targetNamespace = "urn:vslm")
public class KeyNotFoundFaultMsg extends Exception {
    
    private KeyNotFound faultInfo;

    public KeyNotFoundFaultMsg(String message, KeyNotFound keyNotFoundFault) {
        super(message);
        this.faultInfo = keyNotFoundFault;
    }

    public KeyNotFoundFaultMsg(String message, KeyNotFound keyNotFoundFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = keyNotFoundFault;
    }

    /**
     * Returns null when the constructor was given a null bean; no default is put in its place.
     */
    public KeyNotFound getFaultInfo() {
        return this.faultInfo;
    }
}
