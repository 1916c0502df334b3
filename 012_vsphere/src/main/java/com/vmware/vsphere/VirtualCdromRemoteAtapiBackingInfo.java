package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backing for a <code>VirtualCdrom</code> device, backed by
 *  remote ATATPI device accessible through the host system .
 * 
 * <p>Java class for VirtualCdromRemoteAtapiBackingInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VirtualCdromRemoteAtapiBackingInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}VirtualDeviceRemoteDeviceBackingInfo">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdromRemoteAtapiBackingInfo")
public class VirtualCdromRemoteAtapiBackingInfo
    extends VirtualDeviceRemoteDeviceBackingInfo
{


}
