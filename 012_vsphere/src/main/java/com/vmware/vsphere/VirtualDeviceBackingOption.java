package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type contains options for backings of a virtual
 *  device available on host.
 * 
 * <p>Java class for VirtualDeviceBackingOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualDeviceBackingOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceBackingOption", propOrder = {
    "type"
})
@XmlSeeAlso({
    // Each subclass that may arrive in place of this type is listed so JAXB can map it from its
    // xsi:type. Deeper subclasses are reached through the listed types' own lists.
    VirtualEthernetCardDVPortBackingOption.class,
    VirtualSerialPortThinPrintBackingOption.class,
    VirtualDeviceURIBackingOption.class,
    VirtualDevicePipeBackingOption.class,
    VirtualDeviceRemoteDeviceBackingOption.class,
    VirtualDeviceDeviceBackingOption.class,
    VirtualDeviceFileBackingOption.class
})
public class VirtualDeviceBackingOption
    extends DynamicData
{

    // Required by the schema but null until set. It is a plain String, so no value is checked
    // here.
    @XmlElement(required = true)
    protected String type;

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        // Any string, including null, is stored as given.
        this.type = value;
    }

}
