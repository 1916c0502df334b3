/*
 * Wraps the AlreadyExists fault bean of a urn:vslm SOAP fault in a checked exception, keeping the
 * message and optional cause beside it.
 */
package com.vmware.vslm;

import com.vmware.vim25.AlreadyExists;

import javax.xml.ws.WebFault;

@WebFault(name = "AlreadyExistsFault", targetNamespace = "urn:vslm")
public class AlreadyExistsFaultMsg extends Exception {
    
    private AlreadyExists faultInfo;

    public AlreadyExistsFaultMsg(String message, AlreadyExists alreadyExistsFault) {
        super(message);
        this.faultInfo = alreadyExistsFault;
    }

    public AlreadyExistsFaultMsg(String message, AlreadyExists alreadyExistsFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = alreadyExistsFault;
    }

    public AlreadyExists getFaultInfo() {
        // Same object the constructor received, not a copy; null if null was passed.
        return this.faultInfo;
    }
}
