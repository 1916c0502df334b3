/*
 * Turns a DeviceUnsupportedForVmVersionFault from the urn:vslm service into a checked exception
 * holding its DeviceUnsupportedForVmVersion bean, which callers read through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.DeviceUnsupportedForVmVersion;

import javax.xml.ws.WebFault;

@WebFault(name = "DeviceUnsupportedForVmVersionFault", targetNamespace = "urn:vslm")
public class DeviceUnsupportedForVmVersionFaultMsg extends Exception {
    
    private DeviceUnsupportedForVmVersion faultInfo;

    public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion deviceUnsupportedForVmVersionFault) {
        super(message);
        this.faultInfo = deviceUnsupportedForVmVersionFault;
    }

    /**
     * Also chains the cause, so getCause returns it; the fault bean is stored exactly as in the
     * two-argument form.
     */
    public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion deviceUnsupportedForVmVersionFault, Throwable cause) {
        super(message, cause);
        this.faultInfo = deviceUnsupportedForVmVersionFault;
    }

    public DeviceUnsupportedForVmVersion getFaultInfo() {
        return this.faultInfo;
    }
}
