package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The explicit urn:eam namespace overrides the package default, so this type pairs with the
 * urn:eam UpdateResponse element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateRequestType", namespace = "urn:eam", propOrder = {
    "_this",
    "config"
})
public class UpdateRequestType {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // config and _this are both required, but the setters do not check for null, so callers must
    // set both before sending.
    @XmlElement(required = true)
    protected AgencyConfigInfo config;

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
     * 获取config属性的值。
     * 
     * @return
     *     possible object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public AgencyConfigInfo getConfig() {
        return config;
    }

    /**
     * 设置config属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public void setConfig(AgencyConfigInfo value) {
        this.config = value;
    }

}
