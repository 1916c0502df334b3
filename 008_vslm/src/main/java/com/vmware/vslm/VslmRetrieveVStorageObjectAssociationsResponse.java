package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="returnval" type="{urn:vslm}VslmVsoVStorageObjectAssociations" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlRootElement(name = "VslmRetrieveVStorageObjectAssociationsResponse")
public class VslmRetrieveVStorageObjectAssociationsResponse {

    // minOccurs is 0, so a response with no elements leaves this null until getReturnval() is
    // called.
    protected List<VslmVsoVStorageObjectAssociations> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectAssociations }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectAssociations> getReturnval() {
        // Created lazily so the getter never returns null. Callers get the stored list itself, and
        // any changes they make become part of the response object.
        if (returnval == null) {
            returnval = new ArrayList<VslmVsoVStorageObjectAssociations>();
        }
        // Every call after the first returns this same instance.
        return this.returnval;
    }

}
