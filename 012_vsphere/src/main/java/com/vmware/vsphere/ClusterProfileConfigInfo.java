package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Configuration info of a cluster profile.
 *          
 * 
 * <p>Java class for ClusterProfileConfigInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterProfileConfigInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ProfileConfigInfo">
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
@XmlType(name = "ClusterProfileConfigInfo", propOrder = {
    "complyProfile"
})
public class ClusterProfileConfigInfo
    extends ProfileConfigInfo
{

    // Optional element. Null means no complyProfile is written. It is marshalled after the
    // elements inherited from ProfileConfigInfo, and propOrder refers to it by this field name.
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
        // Null when absent from the unmarshalled XML or never set.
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
        // Accepts null, which removes the element from output.
        this.complyProfile = value;
    }

}
