package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso brings the listed subclass into any JAXB context that includes this class, so that
 * subclass can be read and written by its xsi:type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileSerializedCreateSpec", propOrder = {
    "profileConfigString"
})
@XmlSeeAlso({
    HostProfileSerializedHostProfileSpec.class
})
public class ProfileSerializedCreateSpec
    extends ProfileCreateSpec
{

    // Required by the schema; nothing here checks that it has been set.
    @XmlElement(required = true)
    protected String profileConfigString;

    /**
     * Gets the value of the profileConfigString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProfileConfigString() {
        return profileConfigString;
    }

    /**
     * Sets the value of the profileConfigString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProfileConfigString(String value) {
        this.profileConfigString = value;
    }

}
