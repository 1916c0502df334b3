package com.vmware.vslm;

import com.vmware.vim25.ID;
import com.vmware.vim25.ManagedObjectReference;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder places newCapacityInMB after _this and id. A field missing from the list stops the
 * JAXB context from being built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmExtendDiskRequestType", propOrder = {
    "_this",
    "id",
    "newCapacityInMB"
})
public class VslmExtendDiskRequestType {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ID id;
    // This primitive is always sent, so a request built without setNewCapacityInMB carries 0. The
    // unit is megabytes, as the name says.
    protected long newCapacityInMB;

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

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link ID }
     *     
     */
    public ID getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link ID }
     *     
     */
    public void setId(ID value) {
        this.id = value;
    }

    /**
     * Gets the value of the newCapacityInMB property.
     * 
     */
    public long getNewCapacityInMB() {
        return newCapacityInMB;
    }

    /**
     * Sets the value of the newCapacityInMB property.
     * 
     */
    public void setNewCapacityInMB(long value) {
        this.newCapacityInMB = value;
    }

}
