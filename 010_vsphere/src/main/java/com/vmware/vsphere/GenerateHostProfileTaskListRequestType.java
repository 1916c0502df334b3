package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GenerateHostProfileTaskListRequestType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="GenerateHostProfileTaskListRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&gt;
 *         &lt;element name="configSpec" type="{urn:vim25}HostConfigSpec"/&gt;
 *         &lt;element name="host" type="{urn:vim25}ManagedObjectReference"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenerateHostProfileTaskListRequestType", propOrder = {
    "_this",
    "configSpec",
    "host"
})
public class GenerateHostProfileTaskListRequestType {

    // propOrder fixes the element order as _this, configSpec, host, matching the schema sequence.
    // Reordering the fields does not change it, but editing propOrder does.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Mandatory in the schema; the whole spec object is marshalled inline into the request.
    @XmlElement(required = true)
    protected HostConfigSpec configSpec;
    // Same type as _this. _this is the object the operation is invoked on, while host is an
    // argument to it, so the two must not be swapped.
    @XmlElement(required = true)
    protected ManagedObjectReference host;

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
        // Stores the reference as given; no copy is made here.
        this._this = value;
    }

    /**
     * Gets the value of the configSpec property.
     *
     * @return
     *     possible object is
     *     {@link HostConfigSpec }
     *
     */
    public HostConfigSpec getConfigSpec() {
        return configSpec;
    }

    /**
     * Sets the value of the configSpec property.
     *
     * @param value
     *     allowed object is
     *     {@link HostConfigSpec }
     *
     */
    public void setConfigSpec(HostConfigSpec value) {
        this.configSpec = value;
    }

    /**
     * Gets the value of the host property.
     *
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *
     */
    public ManagedObjectReference getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     *
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *
     */
    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

}
