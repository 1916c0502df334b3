package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *          
 * 
 * <p>Java class for CreateAgencyRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateAgencyRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="agencyConfigInfo" type="{urn:eam}AgencyConfigInfo"/>
 *         &lt;element name="initialGoalState" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateAgencyRequestType", namespace = "urn:eam", propOrder = {
    "_this",
    "agencyConfigInfo",
    "initialGoalState"
})
public class CreateAgencyRequestType {

    // The @XmlType namespace puts only the type name in urn:eam. The elements here declare no
    // namespace and follow the default rules. All three are required and are written in propOrder
    // order: _this, agencyConfigInfo, initialGoalState. The field is named _this because "this" is
    // a keyword.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected AgencyConfigInfo agencyConfigInfo;
    // Free-form string. No check against goal-state values happens here, and null or empty strings
    // are stored as given.
    @XmlElement(required = true)
    protected String initialGoalState;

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
        // Stores the caller's object itself, so later changes to it show up in this request.
        this._this = value;
    }

    /**
     * Gets the value of the agencyConfigInfo property.
     * 
     * @return
     *     possible object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public AgencyConfigInfo getAgencyConfigInfo() {
        return agencyConfigInfo;
    }

    /**
     * Sets the value of the agencyConfigInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public void setAgencyConfigInfo(AgencyConfigInfo value) {
        // Not copied. Changes to the AgencyConfigInfo after this call alter what gets marshalled.
        this.agencyConfigInfo = value;
    }

    /**
     * Gets the value of the initialGoalState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitialGoalState() {
        return initialGoalState;
    }

    /**
     * Sets the value of the initialGoalState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInitialGoalState(String value) {
        this.initialGoalState = value;
    }

}
