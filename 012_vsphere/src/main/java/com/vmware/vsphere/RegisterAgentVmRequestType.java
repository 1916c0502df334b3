package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RegisterAgentVmRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RegisterAgentVmRequestType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 * &lt;element name="agentVm" type="{urn:vim25}ManagedObjectReference"/>
 * &lt;/sequence>
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterAgentVmRequestType", namespace = "urn:eam", propOrder = {
    "_this",
    "agentVm"
})
public class RegisterAgentVmRequestType {

    // Field access maps this field straight to the _this element; the underscore is needed because
    // this is a Java keyword. Required marks the element in the schema, but nothing here rejects
    // null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Listed second in propOrder, so it is written after _this. Renaming the field without
    // updating propOrder makes the JAXB context fail to build.
    @XmlElement(required = true)
    protected ManagedObjectReference agentVm;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value allowed object is {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the agentVm property.
     * 
     * @return
     *     possible object is {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getAgentVm() {
        return agentVm;
    }

    /**
     * Sets the value of the agentVm property.
     * 
     * @param value allowed object is {@link ManagedObjectReference }
     *     
     */
    public void setAgentVm(ManagedObjectReference value) {
        this.agentVm = value;
    }

}
