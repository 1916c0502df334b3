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
 * <p>Java class for DistributedSwitch_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DistributedSwitch_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}id use="required""/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}fileRef"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}name"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}uuid"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}configVersion"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}numberOfUplinks"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}numberOfResourcePools"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}numberOfLags"/>
 *       &lt;attribute ref="{http://vmware.com/vds/envelope/1}version"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributedSwitch_Type", propOrder = {"any"})
public class DistributedSwitchType {

    // Lax wildcard for the switch's child elements. The typed data is carried entirely in
    // attributes.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // XML ID of the switch. Whitespace is collapsed on read, and the value must be unique in the
    // document so that IDREFs resolve.
    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // IDREF resolved on unmarshal to the object declaring the matching ID. The ID string itself is
    // not kept.
    @XmlAttribute(name = "fileRef", namespace = "http://vmware.com/vds/envelope/1")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object fileRef;
    @XmlAttribute(name = "name", namespace = "http://vmware.com/vds/envelope/1")
    protected String name;
    // Stored as a plain string; its format is not checked here.
    @XmlAttribute(name = "uuid", namespace = "http://vmware.com/vds/envelope/1")
    protected String uuid;
    @XmlAttribute(name = "configVersion", namespace = "http://vmware.com/vds/envelope/1")
    protected String configVersion;
    // xs:unsignedByte ranges from 0 to 255, which overflows Java's signed byte. It is therefore
    // widened to Short, for example 200 is stored as (short) 200.
    @XmlAttribute(name = "numberOfUplinks", namespace = "http://vmware.com/vds/envelope/1")
    @XmlSchemaType(name = "unsignedByte")
    protected Short numberOfUplinks;
    // xs:unsignedInt goes up to 4294967295, which exceeds Integer.MAX_VALUE (2147483647), so it is
    // held in a Long.
    @XmlAttribute(name = "numberOfResourcePools", namespace = "http://vmware.com/vds/envelope/1")
    @XmlSchemaType(name = "unsignedInt")
    protected Long numberOfResourcePools;
    // Same unsignedInt-to-Long widening as numberOfResourcePools.
    @XmlAttribute(name = "numberOfLags", namespace = "http://vmware.com/vds/envelope/1")
    @XmlSchemaType(name = "unsignedInt")
    protected Long numberOfLags;
    // Kept as an opaque string, separate from configVersion.
    @XmlAttribute(name = "version", namespace = "http://vmware.com/vds/envelope/1")
    protected String version;
    // Catches attributes not bound to any field, keyed by QName. It is created eagerly, so it is
    // never null.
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
        // Created lazily and never null once this method is called. The list is live.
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
     * Gets the value of the fileRef property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getFileRef() {
        // Returns the resolved referenced object, not the ID text. It is null when the attribute
        // is absent.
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
        this.fileRef = value;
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
     * Gets the value of the uuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the value of the uuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUuid(String value) {
        this.uuid = value;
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
     * Gets the value of the numberOfUplinks property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getNumberOfUplinks() {
        return numberOfUplinks;
    }

    /**
     * Sets the value of the numberOfUplinks property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setNumberOfUplinks(Short value) {
        // No range check is done here. Values outside 0 to 255 are accepted and written, even
        // though they fall outside the schema type.
        this.numberOfUplinks = value;
    }

    /**
     * Gets the value of the numberOfResourcePools property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getNumberOfResourcePools() {
        return numberOfResourcePools;
    }

    /**
     * Sets the value of the numberOfResourcePools property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setNumberOfResourcePools(Long value) {
        // No range check is done here. Negative values are accepted although the schema type is
        // unsigned.
        this.numberOfResourcePools = value;
    }

    /**
     * Gets the value of the numberOfLags property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getNumberOfLags() {
        return numberOfLags;
    }

    /**
     * Sets the value of the numberOfLags property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setNumberOfLags(Long value) {
        this.numberOfLags = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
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
        // Returns the live map, so additions become attributes on marshal.
        return otherAttributes;
    }

}
