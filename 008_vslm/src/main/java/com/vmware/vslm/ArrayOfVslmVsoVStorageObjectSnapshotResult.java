package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmVsoVStorageObjectSnapshotResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmVsoVStorageObjectSnapshotResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmVsoVStorageObjectSnapshotResult" type="{urn:vslm}VslmVsoVStorageObjectSnapshotResult" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectSnapshotResult", propOrder = {
    "vslmVsoVStorageObjectSnapshotResult"
})
public class ArrayOfVslmVsoVStorageObjectSnapshotResult {

    // Holds each repeated VslmVsoVStorageObjectSnapshotResult element in document order. The
    // schema allows zero elements, so the field may remain null until the getter is called.
    @XmlElement(name = "VslmVsoVStorageObjectSnapshotResult")
    protected List<VslmVsoVStorageObjectSnapshotResult> vslmVsoVStorageObjectSnapshotResult;

    /**
     * Gets the value of the vslmVsoVStorageObjectSnapshotResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmVsoVStorageObjectSnapshotResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectSnapshotResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectSnapshotResult }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectSnapshotResult> getVslmVsoVStorageObjectSnapshotResult() {
        // The list is created on first access, so callers never receive null, even when the
        // message had no snapshot results. The list is shared rather than copied, and changes to
        // it change this object's marshalled content.
        if (vslmVsoVStorageObjectSnapshotResult == null) {
            vslmVsoVStorageObjectSnapshotResult = new ArrayList<VslmVsoVStorageObjectSnapshotResult>();
        }
        return this.vslmVsoVStorageObjectSnapshotResult;
    }

}
