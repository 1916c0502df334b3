package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Both fields are optional. Either may be null after unmarshalling, and null fields are left out
 * when marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidAgentConfiguration", namespace = "urn:eam", propOrder = {
    "invalidAgentConfiguration",
    "invalidField"
})
public class InvalidAgentConfiguration
    extends EamFault
{

    protected AgentConfigInfo invalidAgentConfiguration;
    // Holds a field name as free text; nothing here ties it to an actual member of
    // AgentConfigInfo.
    protected String invalidField;

    /**
     * 获取invalidAgentConfiguration属性的值。
     * 
     * @return
     *     possible object is
     *     {@link AgentConfigInfo }
     *     
     */
    public AgentConfigInfo getInvalidAgentConfiguration() {
        return invalidAgentConfiguration;
    }

    /**
     * 设置invalidAgentConfiguration属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link AgentConfigInfo }
     *     
     */
    public void setInvalidAgentConfiguration(AgentConfigInfo value) {
        this.invalidAgentConfiguration = value;
    }

    /**
     * 获取invalidField属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInvalidField() {
        return invalidField;
    }

    /**
     * 设置invalidField属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInvalidField(String value) {
        this.invalidField = value;
    }

}
