package com.vmware.vslm;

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
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="returnval" type="{urn:vslm}VslmServiceInstanceContent"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RetrieveContentResponse")
public class RetrieveContentResponse {

    // Marked required because the schema has exactly one returnval. The value is only as present
    // as the unmarshalled message made it, and nothing here checks for null.
    @XmlElement(required = true)
    protected VslmServiceInstanceContent returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VslmServiceInstanceContent }
     *     
     */
    public VslmServiceInstanceContent getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmServiceInstanceContent }
     *     
     */
    public void setReturnval(VslmServiceInstanceContent value) {
        // Stores the reference as given; null is not rejected. Element order and the root element
        // name come from the annotations on the class.
        this.returnval = value;
    }

}
