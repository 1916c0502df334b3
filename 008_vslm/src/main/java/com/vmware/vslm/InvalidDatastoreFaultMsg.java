/*
 * A checked exception standing for the urn:vslm InvalidDatastoreFault, storing the
 * InvalidDatastore bean with the message and, if given, a cause.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidDatastore;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidDatastoreFault", targetNamespace = "urn:vslm")
public class InvalidDatastoreFaultMsg extends Exception {
    
    private InvalidDatastore faultInfo;

    public InvalidDatastoreFaultMsg(String message, InvalidDatastore invalidDatastoreFault) {
        super(message);
        this.faultInfo = invalidDatastoreFault;
    }

    public InvalidDatastoreFaultMsg(String message, InvalidDatastore invalidDatastoreFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = invalidDatastoreFault;
    }

    /**
     * Returns the stored bean itself, so edits to it are visible to later callers.
     */
    public InvalidDatastore getFaultInfo() {
        return this.faultInfo;
    }
}
