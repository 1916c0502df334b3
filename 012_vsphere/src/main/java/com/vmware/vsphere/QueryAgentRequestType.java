package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type sits in the urn:eam namespace; without the attribute it would take the package default
 * instead.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryAgentRequestType", namespace = "urn:eam", propOrder = {
    "_this"
})
public class QueryAgentRequestType {

    // Named _this because this is a reserved word; the accessors drop the underscore.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
