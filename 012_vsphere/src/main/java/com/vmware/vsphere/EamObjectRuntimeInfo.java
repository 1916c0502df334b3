package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EamObjectRuntimeInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EamObjectRuntimeInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="status" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="issue" type="{urn:eam}Issue" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="goalState" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="entity" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EamObjectRuntimeInfo", namespace = "urn:eam", propOrder = {
    "status",
    "issue",
    "goalState",
    "entity"
})
@XmlSeeAlso({
    // Because of this, a reply whose xsi:type is AgentRuntimeInfo unmarshals into that class
    // rather than the base type. Callers may need to check the runtime class.
    AgentRuntimeInfo.class
})
public class EamObjectRuntimeInfo
    extends DynamicData
{

    // The schema requires status, goalState and entity, while issue may appear zero or more times.
    // JAXB does not check required elements on its own, so any of them may still arrive null.
    @XmlElement(required = true)
    protected String status;
    // This stays null until getIssue() is called or JAXB fills it. Field access
    // (XmlAccessType.FIELD) is why no setter is needed.
    protected List<Issue> issue;
    @XmlElement(required = true)
    protected String goalState;
    @XmlElement(required = true)
    protected ManagedObjectReference entity;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        // This is a free-form string. The setter accepts any value without checking it.
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the issue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the issue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIssue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Issue }
     * 
     * 
     */
    public List<Issue> getIssue() {
        // Creating the list lazily means getIssue() never returns null. Calling it only to read
        // leaves an empty list behind, which marshals the same as null: no issue elements at all.
        if (issue == null) {
            issue = new ArrayList<Issue>();
        }
        return this.issue;
    }

    /**
     * Gets the value of the goalState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGoalState() {
        // This is a plain string, not EamObjectRuntimeInfoGoalState. Use that enum's value() when
        // setting it and fromValue() when parsing it, and expect fromValue() to throw on an
        // unlisted value.
        return goalState;
    }

    /**
     * Sets the value of the goalState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGoalState(String value) {
        this.goalState = value;
    }

    /**
     * Gets the value of the entity property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getEntity() {
        return entity;
    }

    /**
     * Sets the value of the entity property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

}
