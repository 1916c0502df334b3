package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Initial config spec data object for compute resources.
 *             Includes all the configuration data available to all the resource types under compute resource.
 *          
 * 
 * <p>Java class for ComputeResourceConfigSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ComputeResourceConfigSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="vmSwapPlacement" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="spbmEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="defaultHardwareVersionKey" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComputeResourceConfigSpec", propOrder = {
    "vmSwapPlacement",
    "spbmEnabled",
    "defaultHardwareVersionKey"
})
@XmlSeeAlso({
    // Registers ClusterConfigSpecEx so it can be sent or received through xsi:type where this spec
    // type is declared.
    ClusterConfigSpecEx.class
})
public class ComputeResourceConfigSpec
    extends DynamicData
{

    // All three fields are optional, and null omits the element. propOrder, not declaration order,
    // fixes the wire order: vmSwapPlacement, spbmEnabled, defaultHardwareVersionKey. Renaming a
    // field requires the same change in propOrder. No string value is checked here.
    protected String vmSwapPlacement;
    // Boolean wrapper rather than boolean, so "not set" (null) stays distinct from false and is
    // left out of the XML.
    protected Boolean spbmEnabled;
    protected String defaultHardwareVersionKey;

    /**
     * Gets the value of the vmSwapPlacement property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVmSwapPlacement() {
        return vmSwapPlacement;
    }

    /**
     * Sets the value of the vmSwapPlacement property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVmSwapPlacement(String value) {
        this.vmSwapPlacement = value;
    }

    /**
     * Gets the value of the spbmEnabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSpbmEnabled() {
        // May return null. Unboxing the result directly in a condition throws NullPointerException
        // when the element was absent.
        return spbmEnabled;
    }

    /**
     * Sets the value of the spbmEnabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSpbmEnabled(Boolean value) {
        // Null removes the element from output, which differs from sending false.
        this.spbmEnabled = value;
    }

    /**
     * Gets the value of the defaultHardwareVersionKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultHardwareVersionKey() {
        return defaultHardwareVersionKey;
    }

    /**
     * Sets the value of the defaultHardwareVersionKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultHardwareVersionKey(String value) {
        this.defaultHardwareVersionKey = value;
    }

}
