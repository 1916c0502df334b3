/*
 * Subtype of LicenseEvent bound to the XML type InvalidEditionEvent, adding one required feature
 * string after the inherited elements. JAXB reads and writes that string directly through the
 * field.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidEditionEvent", propOrder = {
    "feature"
})
public class InvalidEditionEvent
    extends LicenseEvent
{

    // Flagged as required in the mapping, but the setter stores any string, null included, without
    // checking it.
    @XmlElement(required = true)
    protected String feature;

    /**
     * 获取feature属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFeature() {
        return feature;
    }

    /**
     * 设置feature属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFeature(String value) {
        this.feature = value;
    }

}
