package com.vmware.vslm;

import com.vmware.vim25.VStorageObjectSnapshotDetails;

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
 *         &lt;element name="returnval" type="{urn:vim25}VStorageObjectSnapshotDetails"/>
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
@XmlRootElement(name = "VslmRetrieveSnapshotDetailsResponse")
public class VslmRetrieveSnapshotDetailsResponse {

    // Single required result element. With field access JAXB fills this field directly on
    // unmarshal. The getter returns whatever was stored, which is null when the element was
    // missing from the document.
    @XmlElement(required = true)
    protected VStorageObjectSnapshotDetails returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VStorageObjectSnapshotDetails }
     *     
     */
    public VStorageObjectSnapshotDetails getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VStorageObjectSnapshotDetails }
     *     
     */
    public void setReturnval(VStorageObjectSnapshotDetails value) {
        // Stores the reference itself, so later changes to the passed object show up here.
        this.returnval = value;
    }

}
