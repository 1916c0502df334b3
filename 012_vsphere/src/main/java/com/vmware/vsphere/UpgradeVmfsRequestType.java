package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists Java field names, not XML names; _this precedes vmfsPath on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeVmfsRequestType", propOrder = {
    "_this",
    "vmfsPath"
})
public class UpgradeVmfsRequestType {

    // The underscore is needed because this is reserved in Java.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // vmfsPath is a plain String; no format check happens before it is marshalled.
    @XmlElement(required = true)
    protected String vmfsPath;

    /**
     * 获取this属性的值。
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
     * 设置this属性的值。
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
     * 获取vmfsPath属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVmfsPath() {
        return vmfsPath;
    }

    /**
     * 设置vmfsPath属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVmfsPath(String value) {
        this.vmfsPath = value;
    }

}
