package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmVsoVStorageObjectResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmVsoVStorageObjectResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmVsoVStorageObjectResult" type="{urn:vslm}VslmVsoVStorageObjectResult" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectResult", propOrder = {
    "vslmVsoVStorageObjectResult"
})
public class ArrayOfVslmVsoVStorageObjectResult {

    // Holds each repeated VslmVsoVStorageObjectResult element in document order. The schema
    // permits zero results, so the field may stay null until first read.
    @XmlElement(name = "VslmVsoVStorageObjectResult")
    protected List<VslmVsoVStorageObjectResult> vslmVsoVStorageObjectResult;

    /**
     * Gets the value of the vslmVsoVStorageObjectResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmVsoVStorageObjectResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectResult }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectResult> getVslmVsoVStorageObjectResult() {
        // The list is created on first access, so an empty response reads as an empty list instead
        // of null. The list returned is the live field, so modifying it modifies this object.
        if (vslmVsoVStorageObjectResult == null) {
            vslmVsoVStorageObjectResult = new ArrayList<VslmVsoVStorageObjectResult>();
        }
        return this.vslmVsoVStorageObjectResult;
    }

}
