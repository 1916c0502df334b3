package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This event records a failure to upgrade vCenter Agent.
 * 
 * <p>Java class for VcAgentUpgradeFailedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VcAgentUpgradeFailedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}HostEvent">
 *       &lt;sequence>
 *         &lt;element name="reason" type="{urn:vim25}VcAgentUpgradeFailedReason" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VcAgentUpgradeFailedEvent", propOrder = {
    "reason"
})
public class VcAgentUpgradeFailedEvent
    extends HostEvent
{

    // Optional in the schema, so null means no reason was sent. Kept as a plain String rather than
    // a typed value, so any text is accepted.
    protected String reason;

    /**
     * Gets the value of the reason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReason() {
        return reason;
    }

    /**
     * Sets the value of the reason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReason(String value) {
        // Stored as given; the value is not checked against VcAgentUpgradeFailedReason.
        this.reason = value;
    }

}
