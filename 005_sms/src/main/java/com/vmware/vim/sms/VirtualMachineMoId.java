package com.vmware.vim.sms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * User-friendly Id used to uniquely identify a virtual machine based on general
 * VC properties
 * 
 * User-friendly Id used to uniquely identify a virtual machine based on general
 * VC properties
 * 
 * <p>
 * Java class for VirtualMachineMoId complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="VirtualMachineMoId">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}VirtualMachineId">
 *       &lt;sequence>
 *         &lt;element name="vcUuid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="vmMoid" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineMoId", propOrder = { "vcUuid", "vmMoid" })
public class VirtualMachineMoId
        extends VirtualMachineId {

    // Optional: null leaves the element out. These fields are declared here, not inherited, so
    // they share no storage with the same-named fields of VirtualDiskMoId.
    protected String vcUuid;
    // Required in the schema, though setVmMoid accepts null. VirtualMachineId lists this class in
    // XmlSeeAlso, so JAXB can unmarshal it through a DeviceId or VirtualMachineId reference.
    @XmlElement(required = true)
    protected String vmMoid;

    /**
     * Gets the value of the vcUuid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVcUuid() {
        return vcUuid;
    }

    /**
     * Sets the value of the vcUuid property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setVcUuid(String value) {
        this.vcUuid = value;
    }

    /**
     * Gets the value of the vmMoid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVmMoid() {
        return vmMoid;
    }

    /**
     * Sets the value of the vmMoid property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setVmMoid(String value) {
        this.vmMoid = value;
    }

}
