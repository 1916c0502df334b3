/*
 * Checked exception that JAX-WS maps to the InvalidAgencyScopeFault fault in the urn:eam
 * namespace. It pairs a message, and optionally a cause, with an InvalidAgencyScope bean that
 * holds the fault's data.
 */
package com.vmware.vsphere;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidAgencyScopeFault", targetNamespace = "urn:eam")
public class InvalidAgencyScopeFaultMsg
    extends Exception
{

    private InvalidAgencyScope faultInfo;

    public InvalidAgencyScopeFaultMsg(String message, InvalidAgencyScope faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but it also keeps the underlying cause for the exception
     * chain.
     */
    public InvalidAgencyScopeFaultMsg(String message, InvalidAgencyScope faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vsphere.InvalidAgencyScope
     */
    public InvalidAgencyScope getFaultInfo() {
        return faultInfo;
    }

}
