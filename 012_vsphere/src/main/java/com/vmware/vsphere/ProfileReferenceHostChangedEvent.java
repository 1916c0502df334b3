package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends ProfileEvent with one optional element, written after the inherited ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileReferenceHostChangedEvent", propOrder = {
    "referenceHost"
})
public class ProfileReferenceHostChangedEvent
    extends ProfileEvent
{

    // Not required, so it may be null; a null value produces no element at all.
    protected ManagedObjectReference referenceHost;

    /**
     * Gets the value of the referenceHost property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getReferenceHost() {
        return referenceHost;
    }

    /**
     * Sets the value of the referenceHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setReferenceHost(ManagedObjectReference value) {
        this.referenceHost = value;
    }

}
