package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmQueryDatastoreInfoResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmQueryDatastoreInfoResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmQueryDatastoreInfoResult" type="{urn:vslm}VslmQueryDatastoreInfoResult" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmQueryDatastoreInfoResult", propOrder = {
    "vslmQueryDatastoreInfoResult"
})
public class ArrayOfVslmQueryDatastoreInfoResult {

    // Holds each repeated VslmQueryDatastoreInfoResult element in document order. The schema
    // allows zero elements, so the field can be null until the getter runs.
    @XmlElement(name = "VslmQueryDatastoreInfoResult")
    protected List<VslmQueryDatastoreInfoResult> vslmQueryDatastoreInfoResult;

    /**
     * Gets the value of the vslmQueryDatastoreInfoResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmQueryDatastoreInfoResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmQueryDatastoreInfoResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmQueryDatastoreInfoResult }
     * 
     * 
     */
    public List<VslmQueryDatastoreInfoResult> getVslmQueryDatastoreInfoResult() {
        // The list is created on first access, so an empty result reads as an empty list rather
        // than null. The list is returned by reference, and changes to it go straight into this
        // object and its marshalled form.
        if (vslmQueryDatastoreInfoResult == null) {
            vslmQueryDatastoreInfoResult = new ArrayList<VslmQueryDatastoreInfoResult>();
        }
        return this.vslmQueryDatastoreInfoResult;
    }

}
