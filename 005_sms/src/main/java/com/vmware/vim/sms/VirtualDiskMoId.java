package com.vmware.vim.sms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * User-friendly Id used to uniquely identify a virtual disk based on it's
 * virtual machine's MOID and disk key.
 * 
 * User-friendly Id used to uniquely identify a virtual disk based on it's
 * virtual machine's MOID and disk key.
 * 
 * <p>
 * Java class for VirtualDiskMoId complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="VirtualDiskMoId">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}DeviceId">
 *       &lt;sequence>
 *         &lt;element name="vcUuid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="vmMoid" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="diskKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDiskMoId", propOrder = { "vcUuid", "vmMoid", "diskKey" })
public class VirtualDiskMoId
        extends DeviceId {

    // Optional in the schema, while vmMoid and diskKey are required. Element order is vcUuid,
    // vmMoid, diskKey, as in propOrder.
    protected String vcUuid;
    // Same fields as VirtualMachineMoId, but this type extends DeviceId directly. It is therefore
    // not a VirtualMachineId and cannot be passed where one is expected.
    @XmlElement(required = true)
    protected String vmMoid;
    // Held as a String, so no numeric check or conversion happens here.
    @XmlElement(required = true)
    protected String diskKey;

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

    /**
     * Gets the value of the diskKey property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDiskKey() {
        return diskKey;
    }

    /**
     * Sets the value of the diskKey property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDiskKey(String value) {
        // Stored as given; the setter does not check for null.
        this.diskKey = value;
    }

}
