package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DistributedPortGroupSection_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DistributedPortGroupSection_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DistributedPortGroup" type="{http://vmware.com/vds/envelope/1}DistributedPortGroup_Type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;any maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributedPortGroupSection_Type", propOrder = {"distributedPortGroup", "any"})
public class DistributedPortGroupSectionType {

    // Zero or more port groups. Each repeated DistributedPortGroup element becomes one list entry,
    // in document order.
    @XmlElement(name = "DistributedPortGroup")
    protected List<DistributedPortGroupType> distributedPortGroup;
    // Lax wildcard for elements that follow the port groups. Unknown elements are kept as DOM
    // elements, not dropped.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the distributedPortGroup property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the distributedPortGroup property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDistributedPortGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DistributedPortGroupType }
     * 
     * 
     */
    public List<DistributedPortGroupType> getDistributedPortGroup() {
        // Created lazily and never null here. A section with no port groups and one that was never
        // read both look like an empty list.
        if (distributedPortGroup == null) {
            distributedPortGroup = new ArrayList<DistributedPortGroupType>();
        }
        return this.distributedPortGroup;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // Same lazy creation as the port group list. Additions go straight into the object that
        // gets marshalled.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
