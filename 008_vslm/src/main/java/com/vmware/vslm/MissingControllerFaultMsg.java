/*
 * Represents the urn:vslm MissingControllerFault as a checked exception, keeping the
 * MissingController bean alongside the message and an optional cause.
 */
package com.vmware.vslm;

import com.vmware.vim25.MissingController;

import javax.xml.ws.WebFault;

@WebFault(name = "MissingControllerFault", targetNamespace = "urn:vslm")
public class MissingControllerFaultMsg extends Exception {
    
    private MissingController faultInfo;

    /**
     * The message goes to Exception; the bean is stored by reference without copying or checks.
     */
    public MissingControllerFaultMsg(String message, MissingController missingControllerFault) {
        super(message);
        this.faultInfo = missingControllerFault;
    }

    public MissingControllerFaultMsg(String message, MissingController missingControllerFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = missingControllerFault;
    }

    public MissingController getFaultInfo() {
        return this.faultInfo;
    }
}
