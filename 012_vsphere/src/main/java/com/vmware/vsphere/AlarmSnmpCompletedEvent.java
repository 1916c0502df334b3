package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AlarmSnmpCompletedEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AlarmSnmpCompletedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}AlarmEvent">
 *       &lt;sequence>
 *         &lt;element name="entity" type="{urn:vim25}ManagedEntityEventArgument"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmSnmpCompletedEvent", propOrder = {
	"entity"
})
public class AlarmSnmpCompletedEvent
	extends AlarmEvent
{

	// The schema requires entity, yet setEntity accepts null without checking. @XmlType sets no
	// namespace, so the package default applies rather than urn:eam.
	@XmlElement(required = true)
	protected ManagedEntityEventArgument entity;

	/**
	 * Gets the value of the entity property.
	 * 
	 * @return possible object is {@link ManagedEntityEventArgument }
	 * 
	 */
	public ManagedEntityEventArgument getEntity() {
		return entity;
	}

	/**
	 * Sets the value of the entity property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedEntityEventArgument }
	 * 
	 */
	public void setEntity(ManagedEntityEventArgument value) {
		this.entity = value;
	}

}
