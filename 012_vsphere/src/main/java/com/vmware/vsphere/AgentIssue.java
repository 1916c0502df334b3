package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * ESX agent issue base class.
 *         Base class, which includes information regarding the ESX agent and
 *         the host.
 * 
 * 
 * <p>
 * Java class for AgentIssue complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AgentIssue">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}AgencyIssue">
 *       &lt;sequence>
 *         &lt;element name="agent" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="agentName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="host" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="hostName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentIssue", namespace = "urn:eam", propOrder = {
	"agent",
	"agentName",
	"host",
	"hostName"
})
@XmlSeeAlso({
	// Listing the subclasses lets a context built from AgentIssue resolve xsi:type values to them.
	// If one is dropped, that subtype cannot be read through this class unless it is registered
	// elsewhere.
	VibIssue.class,
	VmIssue.class,
	VmNotDeployed.class,
	MissingDvFilterSwitch.class
})
public class AgentIssue
	extends AgencyIssue
{

	// The schema requires all four elements, but the setters accept null without checking. Keeping
	// them set before marshalling is up to the caller.
	@XmlElement(required = true)
	protected ManagedObjectReference agent;
	// agentName and hostName are sent as plain text beside the agent and host references. Nothing
	// here keeps the names in step with those references.
	@XmlElement(required = true)
	protected String agentName;
	@XmlElement(required = true)
	protected ManagedObjectReference host;
	@XmlElement(required = true)
	protected String hostName;

	/**
	 * Gets the value of the agent property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getAgent() {
		return agent;
	}

	/**
	 * Sets the value of the agent property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setAgent(ManagedObjectReference value) {
		this.agent = value;
	}

	/**
	 * Gets the value of the agentName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAgentName() {
		return agentName;
	}

	/**
	 * Sets the value of the agentName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAgentName(String value) {
		this.agentName = value;
	}

	/**
	 * Gets the value of the host property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getHost() {
		return host;
	}

	/**
	 * Sets the value of the host property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setHost(ManagedObjectReference value) {
		this.host = value;
	}

	/**
	 * Gets the value of the hostName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Sets the value of the hostName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHostName(String value) {
		this.hostName = value;
	}

}
