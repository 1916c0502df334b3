/*
 * Maps the urn:vslm InvalidLoginFault onto a checked exception whose InvalidLogin bean is kept for
 * callers to inspect via getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidLogin;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidLoginFault", targetNamespace = "urn:vslm")
public class InvalidLoginFaultMsg extends Exception {
    
    private InvalidLogin faultInfo;

    public InvalidLoginFaultMsg(String message, InvalidLogin invalidLoginFault) {
        super(message);
        this.faultInfo = invalidLoginFault;
    }

    /**
     * Variant that also records the underlying cause in the exception chain.
     */
    public InvalidLoginFaultMsg(String message, InvalidLogin invalidLoginFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = invalidLoginFault;
    }

    public InvalidLogin getFaultInfo() {
        return this.faultInfo;
    }
}
