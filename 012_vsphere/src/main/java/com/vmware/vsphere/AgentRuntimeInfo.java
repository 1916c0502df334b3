package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The properties of this class represent the runtime status of an ESX agent,
 * which shows current agent state and properties of agent VM
 * 
 * 
 * <p>
 * Java class for AgentRuntimeInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AgentRuntimeInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}EamObjectRuntimeInfo">
 *       &lt;sequence>
 *         &lt;element name="vmPowerState" type="{urn:vim25}VirtualMachinePowerState"/>
 *         &lt;element name="receivingHeartBeat" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="host" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="vmIp" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="vmName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="esxAgentResourcePool" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="esxAgentFolder" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="installedBulletin" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="agency" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentRuntimeInfo", namespace = "urn:eam", propOrder = {
	"vmPowerState",
	"receivingHeartBeat",
	"host",
	"vm",
	"vmIp",
	"vmName",
	"esxAgentResourcePool",
	"esxAgentFolder",
	"installedBulletin",
	"agency"
})
public class AgentRuntimeInfo
	extends EamObjectRuntimeInfo
{

	// vmPowerState and vmName are the only required object fields. All the reference and string
	// fields after them have minOccurs 0 and may be null after unmarshalling.
	@XmlElement(required = true)
	protected VirtualMachinePowerState vmPowerState;
	// This is primitive because the element is required. It defaults to false, so a value never
	// set still marshals as false rather than being left out.
	protected boolean receivingHeartBeat;
	// host, vm, esxAgentResourcePool, esxAgentFolder and agency are optional references. Callers
	// must check each one for null before using it.
	protected ManagedObjectReference host;
	protected ManagedObjectReference vm;
	protected String vmIp;
	@XmlElement(required = true)
	protected String vmName;
	protected ManagedObjectReference esxAgentResourcePool;
	protected ManagedObjectReference esxAgentFolder;
	// This stays null until getInstalledBulletin is first called or the input holds
	// installedBulletin elements. No setter exists, so changes go through the returned list.
	protected List<String> installedBulletin;
	// agency comes after installedBulletin in propOrder, matching the schema sequence. Reordering
	// that list changes the element order on the wire.
	protected ManagedObjectReference agency;

	/**
	 * Get the power state of ESX agent VM
	 * 
	 * @return possible object is {@link VirtualMachinePowerState }
	 * 
	 */
	public VirtualMachinePowerState getVmPowerState() {
		// This can be null on an object built in code, since nothing here sets a default power
		// state.
		return vmPowerState;
	}

	/**
	 * Sets the value of the vmPowerState property.
	 * 
	 * @param value
	 *            allowed object is {@link VirtualMachinePowerState }
	 * 
	 */
	public void setVmPowerState(VirtualMachinePowerState value) {
		this.vmPowerState = value;
	}

	/**
	 * Gets the value of the receivingHeartBeat property.
	 * 
	 */
	public boolean isReceivingHeartBeat() {
		// This returns false both when false was received and when the value was never set. The
		// two cases cannot be told apart here.
		return receivingHeartBeat;
	}

	/**
	 * Sets the value of the receivingHeartBeat property.
	 * 
	 */
	public void setReceivingHeartBeat(boolean value) {
		this.receivingHeartBeat = value;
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
	 * Gets the value of the vm property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getVm() {
		return vm;
	}

	/**
	 * Sets the value of the vm property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setVm(ManagedObjectReference value) {
		this.vm = value;
	}

	/**
	 * Gets the value of the vmIp property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVmIp() {
		return vmIp;
	}

	/**
	 * Sets the value of the vmIp property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVmIp(String value) {
		this.vmIp = value;
	}

	/**
	 * Gets the value of the vmName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVmName() {
		return vmName;
	}

	/**
	 * Sets the value of the vmName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVmName(String value) {
		this.vmName = value;
	}

	/**
	 * The ESX agent VM resource pool on ESX host
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getEsxAgentResourcePool() {
		return esxAgentResourcePool;
	}

	/**
	 * Sets the value of the esxAgentResourcePool property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setEsxAgentResourcePool(ManagedObjectReference value) {
		this.esxAgentResourcePool = value;
	}

	/**
	 * The ESX agent VM folder on ESX host.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getEsxAgentFolder() {
		return esxAgentFolder;
	}

	/**
	 * Sets the value of the esxAgentFolder property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setEsxAgentFolder(ManagedObjectReference value) {
		this.esxAgentFolder = value;
	}

	/**
	 * Gets the value of the installedBulletin property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the installedBulletin property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInstalledBulletin().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getInstalledBulletin() {
		// The same lazy pattern applies: this never returns null, and an empty list writes no
		// installedBulletin elements.
		if (installedBulletin == null) {
			installedBulletin = new ArrayList<String>();
		}
		return this.installedBulletin;
	}

	/**
	 * Gets the value of the agency property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 * 
	 */
	public ManagedObjectReference getAgency() {
		return agency;
	}

	/**
	 * Sets the value of the agency property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setAgency(ManagedObjectReference value) {
		this.agency = value;
	}

}
