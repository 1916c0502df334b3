package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The operation on the VM cannot be performed because the one of the disk backings is object backed
 * and not accessible.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAccessVmDisk", propOrder = {
    "fault"
})
@XmlSeeAlso({
    // Listing the subclass lets JAXB bind it wherever this fault type is expected.
    RDMPointsToInaccessibleDisk.class
})
public class CannotAccessVmDisk
    extends CannotAccessVmDevice
{

    // Schema-required nested fault for the inaccessible backing. The setter accepts null, so code
    // that builds this fault must set it.
    @XmlElement(required = true)
    protected LocalizedMethodFault fault;

    /**
     * Gets the value of the fault property.
     * 
     * @return
     *     possible object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public LocalizedMethodFault getFault() {
        return fault;
    }

    /**
     * Sets the value of the fault property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public void setFault(LocalizedMethodFault value) {
        this.fault = value;
    }

}
