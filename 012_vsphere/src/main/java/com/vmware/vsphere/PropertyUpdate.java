package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Inherited DynamicData fields come first, then propPath before opType as propOrder sets; changing
 * the list changes the element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyUpdate", propOrder = {
    "propPath",
    "opType"
})
public class PropertyUpdate
    extends DynamicData
{

    // Both elements are required by the schema, but neither setter rejects null.
    @XmlElement(required = true)
    protected String propPath;
    @XmlElement(required = true)
    protected PropertyChangeOp opType;

    /**
     * Gets the value of the propPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropPath() {
        return propPath;
    }

    /**
     * Sets the value of the propPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropPath(String value) {
        this.propPath = value;
    }

    /**
     * Gets the value of the opType property.
     * 
     * @return
     *     possible object is
     *     {@link PropertyChangeOp }
     *     
     */
    public PropertyChangeOp getOpType() {
        return opType;
    }

    /**
     * Sets the value of the opType property.
     * 
     * @param value
     *     allowed object is
     *     {@link PropertyChangeOp }
     *     
     */
    public void setOpType(PropertyChangeOp value) {
        this.opType = value;
    }

}
