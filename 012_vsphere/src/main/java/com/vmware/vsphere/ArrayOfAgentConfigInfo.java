package com.vmware.vsphere;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAgentConfigInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAgentConfigInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AgentConfigInfo" type="{urn:eam}AgentConfigInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAgentConfigInfo", namespace = "urn:eam", propOrder = {
    "agentConfigInfo"
})
public class ArrayOfAgentConfigInfo {

    // Each entry becomes one repeated AgentConfigInfo element in the urn:eam namespace. The field
    // stays null until the getter or unmarshalling fills it.
    @XmlElement(name = "AgentConfigInfo")
    protected List<AgentConfigInfo> agentConfigInfo;

    /**
     * Gets the value of the agentConfigInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the agentConfigInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAgentConfigInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AgentConfigInfo }
     * 
     * 
     */
    public List<AgentConfigInfo> getAgentConfigInfo() {
        // Created on first access so callers never get null. An untouched field and an empty list
        // both marshal to no elements.
        if (agentConfigInfo == null) {
            agentConfigInfo = new ArrayList<AgentConfigInfo>();
        }
        // Returns the live list, which is why there is no setter. Change the contents through this
        // reference.
        return this.agentConfigInfo;
    }

}
