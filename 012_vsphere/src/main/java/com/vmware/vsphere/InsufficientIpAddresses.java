/*
 * Subtype of VmPoweredOff bound to the XML type InsufficientIpAddresses in the urn:eam namespace.
 * It adds one required network element, which JAXB reads and writes directly through the field
 * after the inherited elements.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsufficientIpAddresses", namespace = "urn:eam", propOrder = {
    "network"
})
public class InsufficientIpAddresses
    extends VmPoweredOff
{

    // Required by the mapping, yet the setter accepts null, so a caller must supply a network
    // reference before marshalling for the element to appear.
    @XmlElement(required = true)
    protected ManagedObjectReference network;

    /**
     * 获取network属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getNetwork() {
        return network;
    }

    /**
     * 设置network属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setNetwork(ManagedObjectReference value) {
        this.network = value;
    }

}
