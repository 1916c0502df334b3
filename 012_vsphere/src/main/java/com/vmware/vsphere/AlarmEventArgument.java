package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AlarmEventArgument complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AlarmEventArgument">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}EntityEventArgument">
 *       &lt;sequence>
 *         &lt;element name="alarm" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmEventArgument", propOrder = {
	"alarm"
})
public class AlarmEventArgument
	extends EntityEventArgument
{

	// alarm is a required reference, yet the setter accepts null. This type sets no namespace, so
	// it takes the package default, not urn:eam.
	@XmlElement(required = true)
	protected ManagedObjectReference alarm;

	/**
	 * Gets the value of the alarm property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getAlarm() {
		return alarm;
	}

	/**
	 * Sets the value of the alarm property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setAlarm(ManagedObjectReference value) {
		this.alarm = value;
	}

}
