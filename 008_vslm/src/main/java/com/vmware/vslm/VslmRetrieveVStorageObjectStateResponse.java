package com.vmware.vslm;

import com.vmware.vim25.VStorageObjectStateInfo;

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
 *         &lt;element name="returnval" type="{urn:vim25}VStorageObjectStateInfo"/>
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
@XmlRootElement(name = "VslmRetrieveVStorageObjectStateResponse")
public class VslmRetrieveVStorageObjectStateResponse {

    // Required single result. It is set directly by JAXB on unmarshal and stays null if the
    // element was absent, because the getter adds no default.
    @XmlElement(required = true)
    protected VStorageObjectStateInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VStorageObjectStateInfo }
     *     
     */
    public VStorageObjectStateInfo getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VStorageObjectStateInfo }
     *     
     */
    public void setReturnval(VStorageObjectStateInfo value) {
        // Stores the reference as given, so the caller's object and this field are the same
        // instance.
        this.returnval = value;
    }

}
