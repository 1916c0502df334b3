package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AgencyIssue complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AgencyIssue"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:eam}Issue"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="agency" type="{urn:vim25}ManagedObjectReference"/&gt;
 *         &lt;element name="agencyName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="solutionId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="solutionName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgencyIssue", namespace = "urn:eam", propOrder = {
    "agency",
    "agencyName",
    "solutionId",
    "solutionName"
})
@XmlSeeAlso({
    // Listing the subclasses lets JAXB bind OrphanedAgency and AgentIssue when they appear through
    // an AgencyIssue or Issue reference, marked by xsi:type. Dropping one leaves that subtype
    // unknown to a context built from this class.
    OrphanedAgency.class,
    AgentIssue.class
})
public class AgencyIssue
    extends Issue
{

    // The four fields are required by the schema and written in propOrder order. Nothing here
    // checks that they are set before marshalling.
    @XmlElement(required = true)
    protected ManagedObjectReference agency;
    // Under field access the element name comes from the field name, so renaming the field changes
    // the XML.
    @XmlElement(required = true)
    protected String agencyName;
    @XmlElement(required = true)
    protected String solutionId;
    @XmlElement(required = true)
    protected String solutionName;

    /**
     * Gets the value of the agency property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getAgency() {
        // Returns null until set or unmarshalled.
        return agency;
    }

    /**
     * Sets the value of the agency property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setAgency(ManagedObjectReference value) {
        // Stores the reference as given, including null.
        this.agency = value;
    }

    /**
     * Gets the value of the agencyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAgencyName() {
        // Returns null until set or unmarshalled.
        return agencyName;
    }

    /**
     * Sets the value of the agencyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAgencyName(String value) {
        // Stored as given, with no check for null or an empty string.
        this.agencyName = value;
    }

    /**
     * Gets the value of the solutionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSolutionId() {
        // Returns null until set or unmarshalled.
        return solutionId;
    }

    /**
     * Sets the value of the solutionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSolutionId(String value) {
        // Stored as given, with no check for null or an empty string.
        this.solutionId = value;
    }

    /**
     * Gets the value of the solutionName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSolutionName() {
        // Returns null until set or unmarshalled.
        return solutionName;
    }

    /**
     * Sets the value of the solutionName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSolutionName(String value) {
        // Stored as given, with no check for null or an empty string.
        this.solutionName = value;
    }

}
