package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *           List of OVF environment information OVF property
 *         
 * 
 * <p>Java class for ArrayOfAgentOvfEnvironmentInfoOvfProperty complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAgentOvfEnvironmentInfoOvfProperty">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AgentOvfEnvironmentInfoOvfProperty" type="{urn:eam}AgentOvfEnvironmentInfoOvfProperty" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAgentOvfEnvironmentInfoOvfProperty", namespace = "urn:eam", propOrder = {
    "agentOvfEnvironmentInfoOvfProperty"
})
public class ArrayOfAgentOvfEnvironmentInfoOvfProperty {

    // Each entry is written as a repeated AgentOvfEnvironmentInfoOvfProperty element in the
    // urn:eam namespace, not the namespace of the vim25 types. Order in the list is the order on
    // the wire.
    @XmlElement(name = "AgentOvfEnvironmentInfoOvfProperty")
    protected List<AgentOvfEnvironmentInfoOvfProperty> agentOvfEnvironmentInfoOvfProperty;

    /**
     * Gets the value of the agentOvfEnvironmentInfoOvfProperty property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agentOvfEnvironmentInfoOvfProperty property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAgentOvfEnvironmentInfoOvfProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AgentOvfEnvironmentInfoOvfProperty }
     * 
     * 
     */
    public List<AgentOvfEnvironmentInfoOvfProperty> getAgentOvfEnvironmentInfoOvfProperty() {
        // Lazily created so the getter never returns null. Zero entries, whether never set or
        // emptied, produce no elements at all.
        if (agentOvfEnvironmentInfoOvfProperty == null) {
            agentOvfEnvironmentInfoOvfProperty = new ArrayList<AgentOvfEnvironmentInfoOvfProperty>();
        }
        // Same list every call. Additions or removals by a caller change what is marshalled.
        return this.agentOvfEnvironmentInfoOvfProperty;
    }

}
