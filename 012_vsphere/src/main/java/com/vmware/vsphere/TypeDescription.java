package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TypeDescription complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TypeDescription">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}Description">
 *       &lt;sequence>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypeDescription", propOrder = {
    "key"
})
@XmlSeeAlso({
    // Registers the subclass, so a JAXBContext built from this class can also read and write
    // ScheduledTaskDetail through xsi:type.
    ScheduledTaskDetail.class
})
public class TypeDescription
    extends Description
{

    // The schema requires this element, but JAXB does not enforce that unless a schema is set for
    // validation.
    @XmlElement(required = true)
    protected String key;

    /**
     * 
     *          Key to uniquely identify the type
     *        
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKey() {
        // May return null or an empty string; neither case is checked here.
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKey(String value) {
        this.key = value;
    }

}
