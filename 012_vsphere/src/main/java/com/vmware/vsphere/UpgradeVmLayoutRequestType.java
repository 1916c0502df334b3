/*
 * JAXB request type for UpgradeVmLayout, carrying only the required reference to the target object
 * in _this.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The named type has a single child, so propOrder holds just _this.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeVmLayoutRequestType", propOrder = {
    "_this"
})
public class UpgradeVmLayoutRequestType {

    // The leading underscore is needed because this is a reserved word in Java.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    /**
     * 获取this属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        // Named getThis because a field called this is not allowed in Java.
        return _this;
    }

    /**
     * 设置this属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        // Stores the reference as given; null is not rejected here.
        this._this = value;
    }

}
