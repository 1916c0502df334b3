package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Information about a virtual device slot on the host bus. This
 *  data object type is base option type for virtual device bus
 *  slot.
 * 
 * <p>Java class for VirtualDeviceBusSlotInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualDeviceBusSlotInfo">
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
@XmlType(name = "VirtualDeviceBusSlotInfo")
@XmlSeeAlso({
    // Registers VirtualDevicePciBusSlotInfo wherever this base type is bound, so a value carrying
    // that xsi:type can map to the subclass rather than this empty base.
    VirtualDevicePciBusSlotInfo.class
})
public class VirtualDeviceBusSlotInfo
    extends DynamicData
{


}
