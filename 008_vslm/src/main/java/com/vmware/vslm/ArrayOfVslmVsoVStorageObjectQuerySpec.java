package com.vmware.vslm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfVslmVsoVStorageObjectQuerySpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfVslmVsoVStorageObjectQuerySpec"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="VslmVsoVStorageObjectQuerySpec" type="{urn:vslm}VslmVsoVStorageObjectQuerySpec" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectQuerySpec", propOrder = {
    "vslmVsoVStorageObjectQuerySpec"
})
public class ArrayOfVslmVsoVStorageObjectQuerySpec {

    // Holds each repeated VslmVsoVStorageObjectQuerySpec element in document order. The schema
    // permits zero specs, so the field may remain null until the getter runs.
    @XmlElement(name = "VslmVsoVStorageObjectQuerySpec")
    protected List<VslmVsoVStorageObjectQuerySpec> vslmVsoVStorageObjectQuerySpec;

    /**
     * Gets the value of the vslmVsoVStorageObjectQuerySpec property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vslmVsoVStorageObjectQuerySpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectQuerySpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectQuerySpec }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectQuerySpec> getVslmVsoVStorageObjectQuerySpec() {
        // The list is created on first access, so callers always get a list. It is returned by
        // reference: specs added to it are the ones that get marshalled into the request.
        if (vslmVsoVStorageObjectQuerySpec == null) {
            vslmVsoVStorageObjectQuerySpec = new ArrayList<VslmVsoVStorageObjectQuerySpec>();
        }
        return this.vslmVsoVStorageObjectQuerySpec;
    }

}
