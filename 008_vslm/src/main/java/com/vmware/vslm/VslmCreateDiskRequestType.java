package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VslmCreateSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element order is _this, then spec. Add any new field to propOrder as well, or the JAXB context
 * will not build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmCreateDiskRequestType", propOrder = {
    "_this",
    "spec"
})
public class VslmCreateDiskRequestType {

    // The field name _this is also the element name. Renaming the field changes the XML.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required in the schema only. A null spec is accepted here and leaves the element out when
    // marshalled.
    @XmlElement(required = true)
    protected VslmCreateSpec spec;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VslmCreateSpec }
     *     
     */
    public VslmCreateSpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmCreateSpec }
     *     
     */
    public void setSpec(VslmCreateSpec value) {
        this.spec = value;
    }

}
