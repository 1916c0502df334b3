package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The properties of this class contain global ESX Agent configuration and
 * parameters for ESX Agent OVF, VIB and VmCi installation.
 * 
 * 
 * <p>
 * Java class for AgentConfigInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AgentConfigInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="productLineId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="hostVersion" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ovfPackageUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ovfEnvironment" type="{urn:eam}AgentOvfEnvironmentInfo" minOccurs="0"/>
 *         &lt;element name="vibUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="vibName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dvFilterEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="rebootHostAfterVibUninstall" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="vmciService" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentConfigInfo", namespace = "urn:eam", propOrder = {
	"productLineId",
	"hostVersion",
	"ovfPackageUrl",
	"ovfEnvironment",
	"vibUrl",
	"vibName",
	"dvFilterEnabled",
	"rebootHostAfterVibUninstall",
	"vmciService"
})
public class AgentConfigInfo
	extends DynamicData
{

	// With field access, JAXB reads and writes these fields directly and skips the getters and
	// setters. Each field name must match its propOrder entry, or building the JAXB context fails.
	// Every element here has minOccurs 0, so any field may be null after unmarshalling, and a null
	// field is left out when marshalled.
	protected String productLineId;
	protected String hostVersion;
	protected String ovfPackageUrl;
	protected AgentOvfEnvironmentInfo ovfEnvironment;
	protected String vibUrl;
	protected String vibName;
	// This is a Boolean wrapper, not a primitive, so an absent element (null) stays distinct from
	// an explicit false.
	protected Boolean dvFilterEnabled;
	// This is nullable for the same reason as dvFilterEnabled: null means the element was absent,
	// not false.
	protected Boolean rebootHostAfterVibUninstall;
	// This stays null until getVmciService is first called or the input holds vmciService
	// elements. There is no setter, so callers change the content through the returned list.
	protected List<String> vmciService;

	/**
	 * Gets the value of the productLineId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProductLineId() {
		return productLineId;
	}

	/**
	 * Sets the value of the productLineId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProductLineId(String value) {
		this.productLineId = value;
	}

	/**
	 * Gets the value of the hostVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHostVersion() {
		return hostVersion;
	}

	/**
	 * Sets the value of the hostVersion property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHostVersion(String value) {
		this.hostVersion = value;
	}

	/**
	 * Gets the value of the ovfPackageUrl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOvfPackageUrl() {
		return ovfPackageUrl;
	}

	/**
	 * Sets the value of the ovfPackageUrl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOvfPackageUrl(String value) {
		this.ovfPackageUrl = value;
	}

	/**
	 * Gets the value of the ovfEnvironment property.
	 * 
	 * @return possible object is {@link AgentOvfEnvironmentInfo }
	 * 
	 */
	public AgentOvfEnvironmentInfo getOvfEnvironment() {
		return ovfEnvironment;
	}

	/**
	 * Sets the value of the ovfEnvironment property.
	 * 
	 * @param value
	 *            allowed object is {@link AgentOvfEnvironmentInfo }
	 * 
	 */
	public void setOvfEnvironment(AgentOvfEnvironmentInfo value) {
		this.ovfEnvironment = value;
	}

	/**
	 * Gets the value of the vibUrl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVibUrl() {
		return vibUrl;
	}

	/**
	 * Sets the value of the vibUrl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVibUrl(String value) {
		this.vibUrl = value;
	}

	/**
	 * ESX agent VIB name
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVibName() {
		return vibName;
	}

	/**
	 * Sets the value of the vibName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVibName(String value) {
		this.vibName = value;
	}

	/**
	 * Gets the value of the dvFilterEnabled property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isDvFilterEnabled() {
		// This may return null when the element was absent. Unboxing the result into a boolean
		// would then throw NullPointerException.
		return dvFilterEnabled;
	}

	/**
	 * Sets the value of the dvFilterEnabled property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setDvFilterEnabled(Boolean value) {
		this.dvFilterEnabled = value;
	}

	/**
	 * Gets the value of the rebootHostAfterVibUninstall property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isRebootHostAfterVibUninstall() {
		return rebootHostAfterVibUninstall;
	}

	/**
	 * Sets the value of the rebootHostAfterVibUninstall property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setRebootHostAfterVibUninstall(Boolean value) {
		this.rebootHostAfterVibUninstall = value;
	}

	/**
	 * Gets the value of the vmciService property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the vmciService property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getVmciService().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getVmciService() {
		// The list is created on demand, so this getter never returns null. An empty list and a
		// null field marshal the same way, as no vmciService elements.
		if (vmciService == null) {
			vmciService = new ArrayList<String>();
		}
		return this.vmciService;
	}

}
