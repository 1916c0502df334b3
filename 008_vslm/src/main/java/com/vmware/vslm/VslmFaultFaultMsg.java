/*
 * Checked exception for a VslmFaultFault SOAP fault in namespace urn:vslm, carrying the VslmFault
 * bean beside the message.
 */
package com.vmware.vslm;

import javax.xml.ws.WebFault;

@WebFault(name = "VslmFaultFault", targetNamespace = "urn:vslm")
public class VslmFaultFaultMsg
    extends Exception
{

    private VslmFault faultInfo;

    public VslmFaultFaultMsg(String message, VslmFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VslmFaultFaultMsg(String message, VslmFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vslm.VslmFault
     */
    public VslmFault getFaultInfo() {
        // Returns whatever the constructor received, so it is null if null was passed.
        return faultInfo;
    }

}
