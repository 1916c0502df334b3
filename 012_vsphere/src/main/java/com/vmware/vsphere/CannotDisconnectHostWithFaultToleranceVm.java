package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds only hostName to the fields inherited from VimFault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDisconnectHostWithFaultToleranceVm", propOrder = {
    "hostName"
})
public class CannotDisconnectHostWithFaultToleranceVm
    extends VimFault
{

    // Schema-required, though the setter accepts null. Under field access, renaming the field
    // renames the element.
    @XmlElement(required = true)
    protected String hostName;

    /**
     * Gets the value of the hostName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the value of the hostName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHostName(String value) {
        this.hostName = value;
    }

}
