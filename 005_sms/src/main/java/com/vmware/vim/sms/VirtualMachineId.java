package com.vmware.vim.sms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Entity used to represent a device.
 * 
 * Entity used to represent a device.
 * 
 * <p>
 * Java class for VirtualMachineId complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="VirtualMachineId">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}DeviceId">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineId")
@XmlSeeAlso( { VirtualMachineFilePath.class, VirtualMachineMoId.class, VirtualMachineUUID.class })
public class VirtualMachineId
        extends DeviceId {

}
