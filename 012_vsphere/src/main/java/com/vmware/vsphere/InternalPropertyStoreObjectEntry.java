package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One stored object. id and moType identify it, and properties holds its entries in the order they
 * appear in the document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternalPropertyStoreObjectEntry", propOrder = {
    "id",
    "moType",
    "properties"
})
public class InternalPropertyStoreObjectEntry
    extends DynamicData
{

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String moType;
    // Stays null until getProperties is first called or JAXB fills it through the field while
    // unmarshalling.
    protected List<InternalPropertyStorePropertyEntry> properties;

    /**
     * 获取id属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * 设置id属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * 获取moType属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMoType() {
        return moType;
    }

    /**
     * 设置moType属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMoType(String value) {
        this.moType = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the properties property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperties().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InternalPropertyStorePropertyEntry }
     * 
     * 
     */
    public List<InternalPropertyStorePropertyEntry> getProperties() {
        // Creates the list on first use, so callers never get null. An empty list and an absent
        // element marshal the same way, as no elements at all.
        if (properties == null) {
            properties = new ArrayList<InternalPropertyStorePropertyEntry>();
        }
        return this.properties;
    }

}
