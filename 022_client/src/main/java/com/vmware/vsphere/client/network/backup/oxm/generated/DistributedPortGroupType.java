package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * <p>Java class for DistributedPortGroup_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DistributedPortGroup_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}id use="required""/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}name"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}configVersion"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}fileRef"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}type"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}binding"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}allocation"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}vlanRef"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributedPortGroup_Type", propOrder = {"any"})
public class DistributedPortGroupType {

    // Lax wildcard for the child elements of this port group. propOrder lists only this field,
    // because everything else is an attribute.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // XML ID of this port group. The adapter trims and collapses whitespace on read. The value
    // must be unique in the document, or IDREF attributes pointing here cannot resolve to one
    // object.
    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "name", namespace = "http://vmware.com/vds/envelope/1")
    protected String name;
    // Kept as an opaque string; it is neither parsed nor compared here.
    @XmlAttribute(name = "configVersion", namespace = "http://vmware.com/vds/envelope/1")
    protected String configVersion;
    // IDREF: on unmarshal, this holds the object whose XML ID matches the attribute, not the ID
    // text. On marshal, the ID of the referenced object is written, so that object must itself
    // have an ID.
    @XmlAttribute(name = "fileRef", namespace = "http://vmware.com/vds/envelope/1")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object fileRef;
    // Typed as an enum, so only the declared constants of PortGroupType can round-trip.
    @XmlAttribute(name = "type", namespace = "http://vmware.com/vds/envelope/1")
    protected PortGroupType type;
    @XmlAttribute(name = "binding", namespace = "http://vmware.com/vds/envelope/1")
    protected PortGroupBinding binding;
    @XmlAttribute(name = "allocation", namespace = "http://vmware.com/vds/envelope/1")
    protected PortAllocation allocation;
    // Also an IDREF, resolved the same way as fileRef, to whichever bound object in the document
    // declares that ID.
    @XmlAttribute(name = "vlanRef", namespace = "http://vmware.com/vds/envelope/1")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object vlanRef;
    // Collects attributes not bound to a field above, keyed by qualified name, so the namespace is
    // part of the key. It is created eagerly and is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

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
        // Created lazily and never null once this method is called. The returned list is live.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the id property.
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
     * Sets the value of the id property.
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
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the configVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigVersion() {
        return configVersion;
    }

    /**
     * Sets the value of the configVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigVersion(String value) {
        this.configVersion = value;
    }

    /**
     * Gets the value of the fileRef property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getFileRef() {
        // Returns the resolved referenced object, or null if the attribute was absent. Callers
        // must cast it.
        return fileRef;
    }

    /**
     * Sets the value of the fileRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setFileRef(Object value) {
        // The value must be an object carrying an XML ID, or marshalling cannot write a reference
        // for it.
        this.fileRef = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link PortGroupType }
     *     
     */
    public PortGroupType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link PortGroupType }
     *     
     */
    public void setType(PortGroupType value) {
        this.type = value;
    }

    /**
     * Gets the value of the binding property.
     * 
     * @return
     *     possible object is
     *     {@link PortGroupBinding }
     *     
     */
    public PortGroupBinding getBinding() {
        return binding;
    }

    /**
     * Sets the value of the binding property.
     * 
     * @param value
     *     allowed object is
     *     {@link PortGroupBinding }
     *     
     */
    public void setBinding(PortGroupBinding value) {
        this.binding = value;
    }

    /**
     * Gets the value of the allocation property.
     * 
     * @return
     *     possible object is
     *     {@link PortAllocation }
     *     
     */
    public PortAllocation getAllocation() {
        return allocation;
    }

    /**
     * Sets the value of the allocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link PortAllocation }
     *     
     */
    public void setAllocation(PortAllocation value) {
        this.allocation = value;
    }

    /**
     * Gets the value of the vlanRef property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getVlanRef() {
        // Returns the resolved VLAN reference target as an Object, or null when the attribute is
        // absent.
        return vlanRef;
    }

    /**
     * Sets the value of the vlanRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setVlanRef(Object value) {
        this.vlanRef = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and 
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // Returns the live map, so changes made to it are marshalled as extra attributes.
        return otherAttributes;
    }

}
