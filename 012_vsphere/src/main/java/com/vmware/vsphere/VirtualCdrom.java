package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A virtual CD-ROM drive. A virtual CD-ROM device can be backed by
 *  a physical ATAPI device, a remote ATAPI device, or a host file
 *  through <code>VirtualCdrom bking</code>.
 * 
 * <p>Java class for VirtualCdrom complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualCdrom">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualDevice">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdrom")
public class VirtualCdrom
    extends VirtualDevice
{


}
