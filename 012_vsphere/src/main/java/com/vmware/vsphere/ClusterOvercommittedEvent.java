package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             This event records a resource overcommitment in the cluster.
 *             
 *          
 * 
 * <p>Java class for ClusterOvercommittedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClusterOvercommittedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ClusterEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterOvercommittedEvent")
@XmlSeeAlso({
    // Listing the subclass here lets JAXB unmarshal a HostOvercommittedEvent sent with xsi:type
    // wherever this event type is declared. Without it, the context does not learn of that subtype
    // from this class.
    HostOvercommittedEvent.class
})
public class ClusterOvercommittedEvent
    extends ClusterEvent
{


}
