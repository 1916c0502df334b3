package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:eam}AgentRuntimeInfo"/>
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
@XmlRootElement(name = "AgentQueryRuntimeResponse", namespace = "urn:eam")
public class AgentQueryRuntimeResponse {

	// The element namespace is given as urn:eam so returnval is qualified like the
	// AgentQueryRuntimeResponse root element. Removing it would take the package default instead.
	// The element is required, yet the setter accepts null.
	@XmlElement(namespace = "urn:eam", required = true)
	protected AgentRuntimeInfo returnval;

	/**
	 * Gets the value of the returnval property.
	 * 
	 * @return possible object is {@link AgentRuntimeInfo }
	 * 
	 */
	public AgentRuntimeInfo getReturnval() {
		return returnval;
	}

	/**
	 * Sets the value of the returnval property.
	 * 
	 * @param value
	 *            allowed object is {@link AgentRuntimeInfo }
	 * 
	 */
	public void setReturnval(AgentRuntimeInfo value) {
		this.returnval = value;
	}

}
