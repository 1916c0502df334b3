package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base option type for a virtual BusLogic SCSI controller.
 * 
 * <p>Java class for VirtualBusLogicControllerOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualBusLogicControllerOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualSCSIControllerOption">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualBusLogicControllerOption")
public class VirtualBusLogicControllerOption
    extends VirtualSCSIControllerOption
{


}
