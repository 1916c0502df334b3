package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmVsoVStorageObjectAssociations complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmVsoVStorageObjectAssociations"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmVsoVStorageObjectAssociations" type="{urn:vslm}VslmVsoVStorageObjectAssociations" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectAssociations", propOrder = {
    "vslmVsoVStorageObjectAssociations"
})
public class ArrayOfVslmVsoVStorageObjectAssociations {

    // Holds each repeated VslmVsoVStorageObjectAssociations element in document order. The schema
    // permits zero elements, so the field may remain null until the getter is first called.
    @XmlElement(name = "VslmVsoVStorageObjectAssociations")
    protected List<VslmVsoVStorageObjectAssociations> vslmVsoVStorageObjectAssociations;

    /**
     * Gets the value of the vslmVsoVStorageObjectAssociations property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmVsoVStorageObjectAssociations property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectAssociations().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectAssociations }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectAssociations> getVslmVsoVStorageObjectAssociations() {
        // The list is created on first access, so absent elements read as an empty list, never
        // null. Callers get the live list, so adding or removing items changes this object and
        // what is marshalled.
        if (vslmVsoVStorageObjectAssociations == null) {
            vslmVsoVStorageObjectAssociations = new ArrayList<VslmVsoVStorageObjectAssociations>();
        }
        return this.vslmVsoVStorageObjectAssociations;
    }

}
