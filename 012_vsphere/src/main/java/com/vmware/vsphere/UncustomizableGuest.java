package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UncustomizableGuest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UncustomizableGuest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}customizationFault"/>
 *         &lt;element name="uncustomizableGuestOS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UncustomizableGuest", propOrder = {
    "uncustomizableGuestOS"
})
public class UncustomizableGuest
    extends CustomizationFault
{

    // Only this field is listed in propOrder, and the elements inherited from CustomizationFault
    // are written before it. The schema requires it, but nothing here checks that, and a null
    // value means the element is left out.
    @XmlElement(required = true)
    protected String uncustomizableGuestOS;

    /**
     * 
     *          The guest operating system.
     *           
     *        
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUncustomizableGuestOS() {
        // Null until the value is unmarshalled or set.
        return uncustomizableGuestOS;
    }

    /**
     * Sets the value of the uncustomizableGuestOS property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUncustomizableGuestOS(String value) {
        // Stored as given, with no copy and no check for null or empty text.
        this.uncustomizableGuestOS = value;
    }

}
