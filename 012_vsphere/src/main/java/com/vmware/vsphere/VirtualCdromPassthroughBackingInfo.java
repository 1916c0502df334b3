package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backing for a <code>VirtualCdrom</code> device, backed by
 *  a physical ATAPI device on the host system.
 *  
 *  Note: Latest devices can only be accessed through <code>VirtualCdromAtapiBackingInfo</code>.
 * 
 * <p>Java class for VirtualCdromPassthroughBackingInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualCdromPassthroughBackingInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualDeviceDeviceBackingInfo">
 *       &lt;sequence>
 *         &lt;element name="exclusive" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdromPassthroughBackingInfo", propOrder = {
    "exclusive"
})
public class VirtualCdromPassthroughBackingInfo
    extends VirtualDeviceDeviceBackingInfo
{

    // Primitive boolean, so it defaults to false when unset and is always written. A missing
    // element cannot be told apart from false.
    protected boolean exclusive;

    /**
     * Gets the value of the exclusive property.
     * 
     */
    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * Sets the value of the exclusive property.
     * 
     */
    public void setExclusive(boolean value) {
        // Overwrites the previous value; there is no way to mark the field unset.
        this.exclusive = value;
    }

}
