package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for VlanSection_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="VlanSection_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="VlanAccess" type="{http://vmware.com/vds/envelope/1}VlanAccess_Type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="VlanTrunk" type="{http://vmware.com/vds/envelope/1}VlanTrunk_Type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="PrivateVlan" type="{http://vmware.com/vds/envelope/1}PrivateVlan_Type" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;any namespace='##other' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VlanSection_Type", propOrder = { "vlanAccess", "vlanTrunk", "privateVlan", "any" })
public class VlanSectionType {

    // propOrder fixes the output order: every VlanAccess first, then every VlanTrunk, then every
    // PrivateVlan, then foreign elements. These lists stay null until their getter is called, so
    // read them through the getters.
    @XmlElement(name = "VlanAccess")
    protected List<VlanAccessType> vlanAccess;
    @XmlElement(name = "VlanTrunk")
    protected List<VlanTrunkType> vlanTrunk;
    @XmlElement(name = "PrivateVlan")
    protected List<PrivateVlanType> privateVlan;
    // With lax set, foreign elements whose type the JAXB context knows become bound objects. Any
    // others are kept as DOM Elements, so code reading this list must handle both kinds.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the vlanAccess property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the vlanAccess property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVlanAccess().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VlanAccessType }
     * 
     * 
     */
    public List<VlanAccessType> getVlanAccess() {
        // Created on first access, so this getter never returns null. Items added to the returned
        // list are marshalled with this section.
        if (vlanAccess == null) {
            vlanAccess = new ArrayList<VlanAccessType>();
        }
        return this.vlanAccess;
    }

    /**
     * Gets the value of the vlanTrunk property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the vlanTrunk property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getVlanTrunk().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VlanTrunkType }
     * 
     * 
     */
    public List<VlanTrunkType> getVlanTrunk() {
        // Same lazy creation as getVlanAccess. With no setter, replacing the contents means
        // clear() followed by addAll().
        if (vlanTrunk == null) {
            vlanTrunk = new ArrayList<VlanTrunkType>();
        }
        return this.vlanTrunk;
    }

    /**
     * Gets the value of the privateVlan property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the privateVlan property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPrivateVlan().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PrivateVlanType }
     * 
     * 
     */
    public List<PrivateVlanType> getPrivateVlan() {
        // Created on first access, so this getter never returns null. Changes to the returned list
        // change this object.
        if (privateVlan == null) {
            privateVlan = new ArrayList<PrivateVlanType>();
        }
        return this.privateVlan;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAny().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // Created on first access. An unmarshalled section with no foreign elements yields an
        // empty list here.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
