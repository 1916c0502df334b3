package com.vmware.vslm;

import com.vmware.vim25.VStorageObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}VStorageObject"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VslmRetrieveVStorageObjectResponse")
public class VslmRetrieveVStorageObjectResponse {

    // Required result. JAXB fills the field directly on unmarshal, and a response without the
    // element leaves it null, so callers cannot assume a value is present.
    @XmlElement(required = true)
    protected VStorageObject returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VStorageObject }
     *     
     */
    public VStorageObject getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VStorageObject }
     *     
     */
    public void setReturnval(VStorageObject value) {
        // Stores the reference as given; the object is shared, not copied.
        this.returnval = value;
    }

}
