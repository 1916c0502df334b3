/*
 * Checked exception for a FileFaultFault reply from urn:vslm, wrapping the FileFault bean with the
 * message.
 */
package com.vmware.vslm;

import com.vmware.vim25.FileFault;

import javax.xml.ws.WebFault;

@WebFault(name = "FileFaultFault", targetNamespace = "urn:vslm")
public class FileFaultFaultMsg extends Exception {
    
    private FileFault faultInfo;

    public FileFaultFaultMsg(String message, FileFault fileFaultFault) {
        super(message);
        this.faultInfo = fileFaultFault;
    }

    /**
     * Keeps the cause for getCause while storing the bean as given.
     */
    public FileFaultFaultMsg(String message, FileFault fileFaultFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = fileFaultFault;
    }

    public FileFault getFaultInfo() {
        return this.faultInfo;
    }
}
