package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type name is qualified by urn:eam rather than the package default. It must match that
 * namespace's schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAccessAgentVib", namespace = "urn:eam", propOrder = {
    "downloadUrl"
})
public class CannotAccessAgentVib
    extends VibNotInstalled
{

    // Schema-required, though the setter accepts null. Under field access the field name is the
    // element name.
    @XmlElement(required = true)
    protected String downloadUrl;

    /**
     * Gets the value of the downloadUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Sets the value of the downloadUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDownloadUrl(String value) {
        this.downloadUrl = value;
    }

}
