package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type QueryDvsCheckCompatibility response.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}DistributedVirtualSwitchManagerCompatibilityResult" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlRootElement(name = "QueryDvsCheckCompatibilityResponse")
public class QueryDvsCheckCompatibilityResponse {

    // Bound by field access. JAXB fills this list directly and leaves it null when the response
    // has no returnval elements.
    protected List<DistributedVirtualSwitchManagerCompatibilityResult> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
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
     * {@link DistributedVirtualSwitchManagerCompatibilityResult }
     * 
     * 
     */
    public List<DistributedVirtualSwitchManagerCompatibilityResult> getReturnval() {
        // Lazy creation keeps the getter from returning null. An empty response reads as an empty
        // list.
        if (returnval == null) {
            returnval = new ArrayList<DistributedVirtualSwitchManagerCompatibilityResult>();
        }
        // The live list is returned, not a copy. With no setter, edits through it are the only way
        // to change what is marshalled.
        return this.returnval;
    }

}
