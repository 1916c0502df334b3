package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Different cluster HA admission control policies available for use.
 *          
 * 
 * <p>Java class for ClusterSlotPolicy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterSlotPolicy">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterSlotPolicy")
@XmlSeeAlso({
    // Registers ClusterFixedSizeSlotPolicy so that a field typed as this class can hold that
    // subtype and read it back through xsi:type.
    ClusterFixedSizeSlotPolicy.class
})
public class ClusterSlotPolicy
    extends DynamicData
{


}
