package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parameters of checkCompliance_Task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckComplianceRequestType", propOrder = {
    "_this",
    "profile",
    "entity"
})
public class CheckComplianceRequestType {

    // Required target reference. It is named _this because this is reserved in Java, and the
    // element keeps that name in the XML.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Has no required flag. An empty list writes no profile elements.
    protected List<ManagedObjectReference> profile;
    // Also optional. The doc above says it may be left empty when the profiles passed in are
    // attached to entities.
    protected List<ManagedObjectReference> entity;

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
     * These parameters specify multiple ProfileCompliance objects. Each
     *             ProfileCompliance object encapsulates the reference to the profile, and a list of
     *             compliance parameter submitted to the profile for coming up with a final
     *             compliance result for the profile.
     * 
     * Gets the value of the profile property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the profile property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProfile().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getProfile() {
        // Created on first access, so callers always get a live list. Items added through it are
        // what gets marshalled.
        if (profile == null) {
            profile = new ArrayList<ManagedObjectReference>();
        }
        return this.profile;
    }

    /**
     * Entity    This parameter is not required if the profiles passed in as parameter are
     *             attached to entities. However, if a profile is unattached from any entity, then it
     *             may be passed in as a profile for testing its compliance.
     * 
     * Gets the value of the entity property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the entity property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEntity().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getEntity() {
        // The same lazy creation applies here. After unmarshalling a message with no entity
        // elements, the field is still null, and this returns an empty list rather than null.
        if (entity == null) {
            entity = new ArrayList<ManagedObjectReference>();
        }
        return this.entity;
    }

}
