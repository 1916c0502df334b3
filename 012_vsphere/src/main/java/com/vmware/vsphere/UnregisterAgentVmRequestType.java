package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UnregisterAgentVmRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UnregisterAgentVmRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="agentVm" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterAgentVmRequestType", namespace = "urn:eam", propOrder = {
    "_this",
    "agentVm"
})
public class UnregisterAgentVmRequestType {

    // Bound in the urn:eam namespace. propOrder writes this element before "agentVm", and the
    // schema requires it, but nothing here checks that.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Has the same type as "_this", so swapping the two setters still compiles and sends the
    // references reversed. The schema requires it, but nothing here rejects null.
    @XmlElement(required = true)
    protected ManagedObjectReference agentVm;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        // Returns the stored reference itself, not a copy.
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
        // Stored as given; null is accepted.
        this._this = value;
    }

    /**
     * Gets the value of the agentVm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getAgentVm() {
        // Null until the value is unmarshalled or set.
        return agentVm;
    }

    /**
     * Sets the value of the agentVm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setAgentVm(ManagedObjectReference value) {
        // Stored without a copy or a null check.
        this.agentVm = value;
    }

}
