package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Option type for remote CDROM drive backed by remote physical CDROM.
 * 
 * <p>Java class for VirtualCdromRemotePassthroughBackingOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualCdromRemotePassthroughBackingOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualDeviceRemoteDeviceBackingOption">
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
@XmlType(name = "VirtualCdromRemotePassthroughBackingOption", propOrder = {
    "exclusive"
})
public class VirtualCdromRemotePassthroughBackingOption
    extends VirtualDeviceRemoteDeviceBackingOption
{

    // Required by the schema and object-typed, so unlike the boolean in the remote passthrough
    // BackingInfo it may be null. Callers must set it before sending.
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
        // Stores the reference without copying, so changes to the passed BoolOption carry through.
        this.exclusive = value;
    }

}
