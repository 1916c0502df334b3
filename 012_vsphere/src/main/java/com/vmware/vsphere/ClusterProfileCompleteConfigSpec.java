package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             This class represent the configuration and compliance information for a
 *             ClusterProfile.
 *          
 * 
 * <p>Java class for ClusterProfileCompleteConfigSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterProfileCompleteConfigSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ClusterProfileConfigSpec">
 *       &lt;sequence>
 *         &lt;element name="complyProfile" type="{urn:vim25}ComplianceProfile" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterProfileCompleteConfigSpec", propOrder = {
    "complyProfile"
})
public class ClusterProfileCompleteConfigSpec
    extends ClusterProfileConfigSpec
{

    // Optional element (minOccurs 0). Null means it is left out when marshalled. The field name
    // must match the "complyProfile" entry in propOrder, and field access takes the element name
    // from it.
    protected ComplianceProfile complyProfile;

    /**
     * Gets the value of the complyProfile property.
     * 
     * @return
     *     possible object is
     *     {@link ComplianceProfile }
     *     
     */
    public ComplianceProfile getComplyProfile() {
        // Returns null when the incoming XML had no complyProfile element.
        return complyProfile;
    }

    /**
     * Sets the value of the complyProfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link ComplianceProfile }
     *     
     */
    public void setComplyProfile(ComplianceProfile value) {
        // Passing null clears the value, so the element is omitted on the next marshal.
        this.complyProfile = value;
    }

}
