/*
 * Wraps the RuntimeFault bean of a urn:vslm RuntimeFaultFault in a checked exception; despite the
 * bean's name, callers must catch or declare it.
 */
package com.vmware.vslm;

import com.vmware.vim25.RuntimeFault;

import javax.xml.ws.WebFault;

@WebFault(name = "RuntimeFaultFault", targetNamespace = "urn:vslm")
public class RuntimeFaultFaultMsg extends Exception {
    
    private RuntimeFault faultInfo;

    public RuntimeFaultFaultMsg(String message, RuntimeFault runtimeFaultFault) {
        super(message);
        this.faultInfo = runtimeFaultFault;
    }

    public RuntimeFaultFaultMsg(String message, RuntimeFault runtimeFaultFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = runtimeFaultFault;
    }

    /**
     * Hands back the bean given at construction, not a copy.
     */
    public RuntimeFault getFaultInfo() {
        return this.faultInfo;
    }
}
