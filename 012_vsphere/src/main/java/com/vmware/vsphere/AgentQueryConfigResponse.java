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
 *         &lt;element name="returnval" type="{urn:eam}AgentConfigInfo"/>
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
@XmlRootElement(name = "AgentQueryConfigResponse", namespace = "urn:eam")
public class AgentQueryConfigResponse {

	// The explicit urn:eam puts returnval in the same namespace as the root element. Without it,
	// the element namespace would come from the package default. The schema requires the element,
	// yet the setter accepts null.
	@XmlElement(namespace = "urn:eam", required = true)
	protected AgentConfigInfo returnval;

	/**
	 * Gets the value of the returnval property.
	 * 
	 * @return possible object is {@link AgentConfigInfo }
	 * 
	 */
	public AgentConfigInfo getReturnval() {
		return returnval;
	}

	/**
	 * Sets the value of the returnval property.
	 * 
	 * @param value
	 *            allowed object is {@link AgentConfigInfo }
	 * 
	 */
	public void setReturnval(AgentConfigInfo value) {
		this.returnval = value;
	}

}
