package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Virtual Machines with delta disks cannot be migrated with vmotion.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotMoveVmWithDeltaDisk", propOrder = {
    "device"
})
public class CannotMoveVmWithDeltaDisk
    extends MigrationFault
{

    // Required by the schema, yet the setter accepts null, so callers building this fault must set
    // it. Under field access the field name is the element name.
    @XmlElement(required = true)
    protected String device;

    /**
     * Gets the value of the device property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDevice() {
        return device;
    }

    /**
     * Sets the value of the device property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDevice(String value) {
        this.device = value;
    }

}
