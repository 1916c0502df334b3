package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AgentOvfEnvironmentInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AgentOvfEnvironmentInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="ovfProperty" type="{urn:eam}AgentOvfEnvironmentInfoOvfProperty" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentOvfEnvironmentInfo", namespace = "urn:eam", propOrder = {
	"ovfProperty"
})
public class AgentOvfEnvironmentInfo
	extends DynamicData
{

	// This stays null until getOvfProperty is first called or the input holds ovfProperty
	// elements. There is no setter, so the returned list is the only way to change the content.
	protected List<AgentOvfEnvironmentInfoOvfProperty> ovfProperty;

	/**
	 * Gets the value of the ovfProperty property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ovfProperty property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getOvfProperty().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AgentOvfEnvironmentInfoOvfProperty }
	 * 
	 * 
	 */
	public List<AgentOvfEnvironmentInfoOvfProperty> getOvfProperty() {
		// The list is created on demand, so callers never get null. An empty list writes no
		// ovfProperty elements, the same as a null field.
		if (ovfProperty == null) {
			ovfProperty = new ArrayList<AgentOvfEnvironmentInfoOvfProperty>();
		}
		return this.ovfProperty;
	}

}
