package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AgencyConfigInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AgencyConfigInfo"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="agentConfig" type="{urn:eam}AgentConfigInfo" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="scope" type="{urn:eam}AgencyScope" minOccurs="0"/&gt;
 *         &lt;element name="manuallyMarkAgentVmAvailableAfterProvisioning" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="manuallyMarkAgentVmAvailableAfterPowerOn" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="optimizedDeploymentEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="agentName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="agencyName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="manuallyProvisioned" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="manuallyMonitored" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="bypassVumEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="agentVmNetwork" type="{urn:vim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgencyConfigInfo", namespace = "urn:eam", propOrder = {
    "agentConfig",
    "scope",
    "manuallyMarkAgentVmAvailableAfterProvisioning",
    "manuallyMarkAgentVmAvailableAfterPowerOn",
    "optimizedDeploymentEnabled",
    "agentName",
    "agencyName",
    "manuallyProvisioned",
    "manuallyMonitored",
    "bypassVumEnabled",
    "agentVmNetwork"
})
public class AgencyConfigInfo
    extends DynamicData
{

    // Stays null until getAgentConfig first runs. Empty and null both marshal to no agentConfig
    // elements.
    protected List<AgentConfigInfo> agentConfig;
    // Declared as AgencyScope, so it may hold an AgencyComputeResourceScope. AgencyScope lists
    // that subclass for binding.
    protected AgencyScope scope;
    // Wrapper Boolean rather than boolean: null means the optional element was absent, which a
    // primitive could not express.
    protected Boolean manuallyMarkAgentVmAvailableAfterProvisioning;
    protected Boolean manuallyMarkAgentVmAvailableAfterPowerOn;
    protected Boolean optimizedDeploymentEnabled;
    protected String agentName;
    protected String agencyName;
    protected Boolean manuallyProvisioned;
    protected Boolean manuallyMonitored;
    protected Boolean bypassVumEnabled;
    // Stays null until getAgentVmNetwork first runs. Empty and null both marshal to no
    // agentVmNetwork elements.
    protected List<ManagedObjectReference> agentVmNetwork;

    /**
     * Gets the value of the agentConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agentConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAgentConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AgentConfigInfo }
     * 
     * 
     */
    public List<AgentConfigInfo> getAgentConfig() {
        // Lazy creation means callers never receive null and can add to the list directly.
        if (agentConfig == null) {
            agentConfig = new ArrayList<AgentConfigInfo>();
        }
        // Returns the live list; changes show up on the next marshal.
        return this.agentConfig;
    }

    /**
     * Gets the value of the scope property.
     * 
     * @return
     *     possible object is
     *     {@link AgencyScope }
     *     
     */
    public AgencyScope getScope() {
        // Returns null when the optional scope element was absent.
        return scope;
    }

    /**
     * Sets the value of the scope property.
     * 
     * @param value
     *     allowed object is
     *     {@link AgencyScope }
     *     
     */
    public void setScope(AgencyScope value) {
        this.scope = value;
    }

    /**
     * Gets the value of the manuallyMarkAgentVmAvailableAfterProvisioning property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isManuallyMarkAgentVmAvailableAfterProvisioning() {
        // May return null, since the element is optional. Unboxing the result directly, as in an
        // if condition, throws NullPointerException in that case.
        return manuallyMarkAgentVmAvailableAfterProvisioning;
    }

    /**
     * Sets the value of the manuallyMarkAgentVmAvailableAfterProvisioning property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setManuallyMarkAgentVmAvailableAfterProvisioning(Boolean value) {
        // Passing null removes the element from the marshalled output.
        this.manuallyMarkAgentVmAvailableAfterProvisioning = value;
    }

    /**
     * Gets the value of the manuallyMarkAgentVmAvailableAfterPowerOn property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isManuallyMarkAgentVmAvailableAfterPowerOn() {
        // May return null when the element was absent. Test against Boolean.TRUE rather than
        // unboxing.
        return manuallyMarkAgentVmAvailableAfterPowerOn;
    }

    /**
     * Sets the value of the manuallyMarkAgentVmAvailableAfterPowerOn property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setManuallyMarkAgentVmAvailableAfterPowerOn(Boolean value) {
        this.manuallyMarkAgentVmAvailableAfterPowerOn = value;
    }

    /**
     * Gets the value of the optimizedDeploymentEnabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isOptimizedDeploymentEnabled() {
        // May return null when the element was absent. Test against Boolean.TRUE rather than
        // unboxing.
        return optimizedDeploymentEnabled;
    }

    /**
     * Sets the value of the optimizedDeploymentEnabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setOptimizedDeploymentEnabled(Boolean value) {
        this.optimizedDeploymentEnabled = value;
    }

    /**
     * Gets the value of the agentName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAgentName() {
        // Returns null when the optional agentName element was absent.
        return agentName;
    }

    /**
     * Sets the value of the agentName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAgentName(String value) {
        this.agentName = value;
    }

    /**
     * Gets the value of the agencyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAgencyName() {
        // Returns null when the optional agencyName element was absent.
        return agencyName;
    }

    /**
     * Sets the value of the agencyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAgencyName(String value) {
        this.agencyName = value;
    }

    /**
     * Gets the value of the manuallyProvisioned property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isManuallyProvisioned() {
        // May return null when the element was absent. Unboxing it directly throws
        // NullPointerException.
        return manuallyProvisioned;
    }

    /**
     * Sets the value of the manuallyProvisioned property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setManuallyProvisioned(Boolean value) {
        this.manuallyProvisioned = value;
    }

    /**
     * Gets the value of the manuallyMonitored property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isManuallyMonitored() {
        // May return null when the element was absent. Unboxing it directly throws
        // NullPointerException.
        return manuallyMonitored;
    }

    /**
     * Sets the value of the manuallyMonitored property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setManuallyMonitored(Boolean value) {
        this.manuallyMonitored = value;
    }

    /**
     * Gets the value of the bypassVumEnabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isBypassVumEnabled() {
        // May return null when the element was absent. Unboxing it directly throws
        // NullPointerException.
        return bypassVumEnabled;
    }

    /**
     * Sets the value of the bypassVumEnabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setBypassVumEnabled(Boolean value) {
        this.bypassVumEnabled = value;
    }

    /**
     * Gets the value of the agentVmNetwork property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agentVmNetwork property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAgentVmNetwork().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getAgentVmNetwork() {
        // Lazy creation means callers never receive null.
        if (agentVmNetwork == null) {
            agentVmNetwork = new ArrayList<ManagedObjectReference>();
        }
        // Returns the live list, not a copy. With no setter, contents are replaced through clear
        // and addAll.
        return this.agentVmNetwork;
    }

}
