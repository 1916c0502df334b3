package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Option type for host-based CDROM drive backed by physical CDROM.
 * 
 * <p>Java class for VirtualCdromPassthroughBackingOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualCdromPassthroughBackingOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualDeviceDeviceBackingOption">
 *       &lt;sequence>
 *         &lt;element name="exclusive" type="{urn:vim25}BoolOption"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdromPassthroughBackingOption", propOrder = {
    "exclusive"
})
public class VirtualCdromPassthroughBackingOption
    extends VirtualDeviceDeviceBackingOption
{

    // Object-typed and required. Unlike the boolean in VirtualCdromPassthroughBackingInfo, it can
    // be null, so it must be set before marshalling.
    @XmlElement(required = true)
    protected BoolOption exclusive;

    /**
     * The value reflects whether the backing device can be held
     *  in exclusive mode by one entity only.
     * 
     * @return
     *     possible object is
     *     {@link BoolOption }
     *     
     */
    public BoolOption getExclusive() {
        return exclusive;
    }

    /**
     * Sets the value of the exclusive property.
     * 
     * @param value
     *     allowed object is
     *     {@link BoolOption }
     *     
     */
    public void setExclusive(BoolOption value) {
        // Keeps the caller's BoolOption reference; later changes to that object are reflected
        // here.
        this.exclusive = value;
    }

}
