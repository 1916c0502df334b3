/*
 * Checked exception standing for the urn:vslm VmConfigFaultFault, storing the VmConfigFault bean
 * together with the message and an optional cause.
 */
package com.vmware.vslm;

import com.vmware.vim25.VmConfigFault;

import javax.xml.ws.WebFault;

@WebFault(name = "VmConfigFaultFault", targetNamespace = "urn:vslm")
public class VmConfigFaultFaultMsg extends Exception {
    
    /**
     * Written only by the two constructors; null if null was passed.
     */
    private VmConfigFault faultInfo;

    public VmConfigFaultFaultMsg(String message, VmConfigFault vmConfigFaultFault) {
        super(message);
        this.faultInfo = vmConfigFaultFault;
    }

    public VmConfigFaultFaultMsg(String message, VmConfigFault vmConfigFaultFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = vmConfigFaultFault;
    }

    public VmConfigFault getFaultInfo() {
        return this.faultInfo;
    }
}
