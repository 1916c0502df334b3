/*
 * Represents an InvalidArgumentFault from the urn:vslm service as a checked exception that carries
 * the InvalidArgument bean alongside the message text.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidArgument;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidArgumentFault", targetNamespace = "urn:vslm")
public class InvalidArgumentFaultMsg extends Exception {
    
    /**
     * Assigned only in the constructors; null if a caller passed null.
     */
    private InvalidArgument faultInfo;

    public InvalidArgumentFaultMsg(String message, InvalidArgument invalidArgumentFault) {
        super(message);
        this.faultInfo = invalidArgumentFault;
    }

    public InvalidArgumentFaultMsg(String message, InvalidArgument invalidArgumentFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = invalidArgumentFault;
    }

    public InvalidArgument getFaultInfo() {
        return this.faultInfo;
    }
}
