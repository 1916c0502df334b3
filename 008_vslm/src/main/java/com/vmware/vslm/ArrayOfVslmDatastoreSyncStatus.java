package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmDatastoreSyncStatus complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmDatastoreSyncStatus"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmDatastoreSyncStatus" type="{urn:vslm}VslmDatastoreSyncStatus" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmDatastoreSyncStatus", propOrder = {
    "vslmDatastoreSyncStatus"
})
public class ArrayOfVslmDatastoreSyncStatus {

    // Holds each repeated VslmDatastoreSyncStatus element in document order. The schema allows
    // zero elements, so the field can stay null until it is first read.
    @XmlElement(name = "VslmDatastoreSyncStatus")
    protected List<VslmDatastoreSyncStatus> vslmDatastoreSyncStatus;

    /**
     * Gets the value of the vslmDatastoreSyncStatus property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmDatastoreSyncStatus property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmDatastoreSyncStatus().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmDatastoreSyncStatus }
     * 
     * 
     */
    public List<VslmDatastoreSyncStatus> getVslmDatastoreSyncStatus() {
        // The list is created on first access, so callers never get null, even when no elements
        // arrived. The returned list is live, and adding to it changes what is marshalled.
        if (vslmDatastoreSyncStatus == null) {
            vslmDatastoreSyncStatus = new ArrayList<VslmDatastoreSyncStatus>();
        }
        return this.vslmDatastoreSyncStatus;
    }

}
