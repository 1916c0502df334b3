package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Envelope_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Envelope_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="References" type="{http://vmware.com/vds/envelope/1}References_Type"/>
 *         &lt;element name="AnnotationSection" type="{http://vmware.com/vds/envelope/1}AnnotationSection_Type"/>
 *         &lt;element name="DistributedSwitchSection" type="{http://vmware.com/vds/envelope/1}DistributedSwitchSection_Type"/>
 *         &lt;element name="VlanSection" type="{http://vmware.com/vds/envelope/1}VlanSection_Type"/>
 *         &lt;element name="DistributedPortGroupSection" type="{http://vmware.com/vds/envelope/1}DistributedPortGroupSection_Type"/>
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
@XmlType(name = "Envelope_Type", propOrder = {"references", "annotationSection", "distributedSwitchSection", "vlanSection", "distributedPortGroupSection", "any"})
public class EnvelopeType {

    // propOrder fixes the marshalled element order: References, AnnotationSection,
    // DistributedSwitchSection, VlanSection, DistributedPortGroupSection, then any. This matches
    // the schema sequence, and reordering the fields does not change the output.
    @XmlElement(name = "References", required = true)
    protected ReferencesType references;
    @XmlElement(name = "AnnotationSection", required = true)
    protected AnnotationSectionType annotationSection;
    // Required, even though the section it names may itself contain no switch.
    @XmlElement(name = "DistributedSwitchSection", required = true)
    protected DistributedSwitchSectionType distributedSwitchSection;
    @XmlElement(name = "VlanSection", required = true)
    protected VlanSectionType vlanSection;
    @XmlElement(name = "DistributedPortGroupSection", required = true)
    protected DistributedPortGroupSectionType distributedPortGroupSection;
    // The wildcard must stay last in propOrder, because the schema places it after every named
    // section.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the references property.
     * 
     * @return
     *     possible object is
     *     {@link ReferencesType }
     *     
     */
    public ReferencesType getReferences() {
        // Marked required, but this returns null if unmarshalling ran without schema validation
        // and the element was missing.
        return references;
    }

    /**
     * Sets the value of the references property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReferencesType }
     *     
     */
    public void setReferences(ReferencesType value) {
        this.references = value;
    }

    /**
     * Gets the value of the annotationSection property.
     * 
     * @return
     *     possible object is
     *     {@link AnnotationSectionType }
     *     
     */
    public AnnotationSectionType getAnnotationSection() {
        return annotationSection;
    }

    /**
     * Sets the value of the annotationSection property.
     * 
     * @param value
     *     allowed object is
     *     {@link AnnotationSectionType }
     *     
     */
    public void setAnnotationSection(AnnotationSectionType value) {
        this.annotationSection = value;
    }

    /**
     * Gets the value of the distributedSwitchSection property.
     * 
     * @return
     *     possible object is
     *     {@link DistributedSwitchSectionType }
     *     
     */
    public DistributedSwitchSectionType getDistributedSwitchSection() {
        return distributedSwitchSection;
    }

    /**
     * Sets the value of the distributedSwitchSection property.
     * 
     * @param value
     *     allowed object is
     *     {@link DistributedSwitchSectionType }
     *     
     */
    public void setDistributedSwitchSection(DistributedSwitchSectionType value) {
        this.distributedSwitchSection = value;
    }

    /**
     * Gets the value of the vlanSection property.
     * 
     * @return
     *     possible object is
     *     {@link VlanSectionType }
     *     
     */
    public VlanSectionType getVlanSection() {
        return vlanSection;
    }

    /**
     * Sets the value of the vlanSection property.
     * 
     * @param value
     *     allowed object is
     *     {@link VlanSectionType }
     *     
     */
    public void setVlanSection(VlanSectionType value) {
        this.vlanSection = value;
    }

    /**
     * Gets the value of the distributedPortGroupSection property.
     * 
     * @return
     *     possible object is
     *     {@link DistributedPortGroupSectionType }
     *     
     */
    public DistributedPortGroupSectionType getDistributedPortGroupSection() {
        return distributedPortGroupSection;
    }

    /**
     * Sets the value of the distributedPortGroupSection property.
     * 
     * @param value
     *     allowed object is
     *     {@link DistributedPortGroupSectionType }
     *     
     */
    public void setDistributedPortGroupSection(DistributedPortGroupSectionType value) {
        this.distributedPortGroupSection = value;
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
        // Created lazily and never null after this call. The returned list is live, and its items
        // marshal after all named sections.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
