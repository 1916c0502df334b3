package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AgentQueryConfigRequestType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AgentQueryConfigRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentQueryConfigRequestType", namespace = "urn:eam", propOrder = {
	"_this"
})
public class AgentQueryConfigRequestType {

	// The field is named _this because this is reserved in Java. The name must match the "_this"
	// entry in propOrder, and getThis and setThis are its accessors. The schema requires it, but
	// the setter does not reject null.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	/**
	 * Gets the value of the this property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getThis() {
		return _this;
	}

	/**
	 * Sets the value of the this property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setThis(ManagedObjectReference value) {
		this._this = value;
	}

}
