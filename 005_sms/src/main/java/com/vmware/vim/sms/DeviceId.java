package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;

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
 * Java class for DeviceId complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="DeviceId">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}DynamicData">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceId")
@XmlSeeAlso( { VVolId.class, VasaVirtualDiskId.class, VirtualDiskKey.class, VirtualDiskMoId.class,
        VirtualMachineId.class })
public class DeviceId
        extends DynamicData {
}
