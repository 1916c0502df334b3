package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type QueryConfig response.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:eam}AgencyConfigInfo"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "QueryConfigResponse", namespace = "urn:eam")
public class QueryConfigResponse {

    // Both the root element and this element are in urn:eam. If the incoming XML uses another
    // namespace for returnval, the field is not filled and stays null.
    @XmlElement(namespace = "urn:eam", required = true)
    protected AgencyConfigInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public AgencyConfigInfo getReturnval() {
        // Can be null despite the required flag, for example before unmarshalling or when no
        // matching element was read.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link AgencyConfigInfo }
     *     
     */
    public void setReturnval(AgencyConfigInfo value) {
        this.returnval = value;
    }

}
