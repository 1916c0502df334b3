package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DistributedSwitchSection_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DistributedSwitchSection_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DistributedSwitch" type="{http://vmware.com/vds/envelope/1}DistributedSwitch_Type" minOccurs="0"/>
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
@XmlType(name = "DistributedSwitchSection_Type", propOrder = {"distributedSwitch", "any"})
public class DistributedSwitchSectionType {

    // The schema allows zero occurrences, so this is null when the section holds no switch
    // element.
    @XmlElement(name = "DistributedSwitch")
    protected DistributedSwitchType distributedSwitch;
    // Lax wildcard after the optional switch element. Unknown elements are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the distributedSwitch property.
     * 
     * @return
     *     possible object is
     *     {@link DistributedSwitchType }
     *     
     */
    public DistributedSwitchType getDistributedSwitch() {
        return distributedSwitch;
    }

    /**
     * Sets the value of the distributedSwitch property.
     * 
     * @param value
     *     allowed object is
     *     {@link DistributedSwitchType }
     *     
     */
    public void setDistributedSwitch(DistributedSwitchType value) {
        this.distributedSwitch = value;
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
        // Created lazily and never null after this call. The returned list is live.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
