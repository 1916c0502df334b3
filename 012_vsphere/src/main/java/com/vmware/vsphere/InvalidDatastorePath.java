/*
 * Subtype of InvalidDatastore bound to the XML type InvalidDatastorePath, adding one required
 * datastorePath string after the inherited elements. JAXB reads and writes that string directly
 * through the field.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDatastorePath", propOrder = {
    "datastorePath"
})
public class InvalidDatastorePath
    extends InvalidDatastore
{

    // Flagged as required in the mapping, but the setter stores any string, null included, without
    // any check.
    @XmlElement(required = true)
    protected String datastorePath;

    /**
     * 获取datastorePath属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatastorePath() {
        return datastorePath;
    }

    /**
     * 设置datastorePath属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatastorePath(String value) {
        this.datastorePath = value;
    }

}
