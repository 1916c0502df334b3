package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmVsoVStorageObjectAssociationsVmDiskAssociation" type="{urn:vslm}VslmVsoVStorageObjectAssociationsVmDiskAssociation" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation", propOrder = {
    "vslmVsoVStorageObjectAssociationsVmDiskAssociation"
})
public class ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation {

    // Holds each repeated VslmVsoVStorageObjectAssociationsVmDiskAssociation element in document
    // order. The schema permits zero occurrences, so the field may remain null until first read
    // through the getter.
    @XmlElement(name = "VslmVsoVStorageObjectAssociationsVmDiskAssociation")
    protected List<VslmVsoVStorageObjectAssociationsVmDiskAssociation> vslmVsoVStorageObjectAssociationsVmDiskAssociation;

    /**
     * Gets the value of the vslmVsoVStorageObjectAssociationsVmDiskAssociation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmVsoVStorageObjectAssociationsVmDiskAssociation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectAssociationsVmDiskAssociation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectAssociationsVmDiskAssociation }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectAssociationsVmDiskAssociation> getVslmVsoVStorageObjectAssociationsVmDiskAssociation() {
        // The list is created on first access, so callers can add items without a null check, and
        // a message with no such elements still yields an empty list. The list is not copied, so
        // edits to it become part of this object's marshalled content.
        if (vslmVsoVStorageObjectAssociationsVmDiskAssociation == null) {
            vslmVsoVStorageObjectAssociationsVmDiskAssociation = new ArrayList<VslmVsoVStorageObjectAssociationsVmDiskAssociation>();
        }
        return this.vslmVsoVStorageObjectAssociationsVmDiskAssociation;
    }

}
