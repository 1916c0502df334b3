/*
 * Checked exception that JAX-WS maps to the InvalidAgentConfigurationFault fault in the urn:eam
 * namespace. It pairs a message, and optionally a cause, with an InvalidAgentConfiguration bean
 * that carries the fault details.
 */
package com.vmware.vsphere;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidAgentConfigurationFault", targetNamespace = "urn:eam")
public class InvalidAgentConfigurationFaultMsg
    extends Exception
{

    private InvalidAgentConfiguration faultInfo;

    public InvalidAgentConfigurationFaultMsg(String message, InvalidAgentConfiguration faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but it also keeps the underlying cause for the exception
     * chain.
     */
    public InvalidAgentConfigurationFaultMsg(String message, InvalidAgentConfiguration faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vsphere.InvalidAgentConfiguration
     */
    public InvalidAgentConfiguration getFaultInfo() {
        return faultInfo;
    }

}
