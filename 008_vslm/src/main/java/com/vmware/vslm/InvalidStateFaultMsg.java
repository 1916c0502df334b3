/*
 * Checked exception wrapping the InvalidState bean of a urn:vslm InvalidStateFault, so callers
 * must catch or declare it.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidState;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidStateFault", targetNamespace = "urn:vslm")
public class InvalidStateFaultMsg extends Exception {
    
    /**
     * Only the constructors write this field, so its value does not change after creation.
     */
    private InvalidState faultInfo;

    public InvalidStateFaultMsg(String message, InvalidState invalidStateFault) {
        super(message);
        this.faultInfo = invalidStateFault;
    }

    public InvalidStateFaultMsg(String message, InvalidState invalidStateFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = invalidStateFault;
    }

    public InvalidState getFaultInfo() {
        return this.faultInfo;
    }
}
