package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             {@code serviceType} is the list of service types of this cluster profile spec.
 * 
 *          
 * 
 * <p>Java class for ClusterProfileConfigServiceCreateSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterProfileConfigServiceCreateSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ClusterProfileConfigSpec">
 *       &lt;sequence>
 *         &lt;element name="serviceType" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterProfileConfigServiceCreateSpec", propOrder = {
    "serviceType"
})
public class ClusterProfileConfigServiceCreateSpec
    extends ClusterProfileConfigSpec
{

    // Stays null until the getter is first called. A null list and an empty list both marshal to
    // zero serviceType elements. Entries are written as repeated elements in list order, and
    // duplicates are kept.
    protected List<String> serviceType;

    /**
     * Gets the value of the serviceType property.
     * 
     * 
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the serviceType property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServiceType().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getServiceType() {
        // Creating the list on demand means callers never get null and can add to it directly. The
        // stored list itself is returned, so edits change this object.
        if (serviceType == null) {
            serviceType = new ArrayList<String>();
        }
        return this.serviceType;
    }

}
