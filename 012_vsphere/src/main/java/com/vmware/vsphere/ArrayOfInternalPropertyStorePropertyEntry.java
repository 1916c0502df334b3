package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *           An array of InternalPropertyStorePropertyEntry objects
 *        
 * 
 * <p>Java class for ArrayOfInternalPropertyStorePropertyEntry complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfInternalPropertyStorePropertyEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InternalPropertyStorePropertyEntry" type="{urn:vim25}InternalPropertyStorePropertyEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInternalPropertyStorePropertyEntry", propOrder = {
    "internalPropertyStorePropertyEntry"
})
public class ArrayOfInternalPropertyStorePropertyEntry {

    // Unlike the urn:eam arrays, @XmlType names no namespace here, so the package default applies.
    // Each entry is one repeated InternalPropertyStorePropertyEntry element.
    @XmlElement(name = "InternalPropertyStorePropertyEntry")
    protected List<InternalPropertyStorePropertyEntry> internalPropertyStorePropertyEntry;

    /**
     * Gets the value of the internalPropertyStorePropertyEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the internalPropertyStorePropertyEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInternalPropertyStorePropertyEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InternalPropertyStorePropertyEntry }
     * 
     * 
     */
    public List<InternalPropertyStorePropertyEntry> getInternalPropertyStorePropertyEntry() {
        // Null until first use. Creating it here means callers can always add to the result
        // without checking.
        if (internalPropertyStorePropertyEntry == null) {
            internalPropertyStorePropertyEntry = new ArrayList<InternalPropertyStorePropertyEntry>();
        }
        // The live list, not a copy. Caller edits show up in this object and in its marshalled
        // output.
        return this.internalPropertyStorePropertyEntry;
    }

}
