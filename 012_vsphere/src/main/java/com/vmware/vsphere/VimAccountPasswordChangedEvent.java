package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This event records whether the password of the _vimuser_ account
 *  on an ESX Server system changed. This event is created on the
 *  ESX Server system that sent the push notification to vCenter Server.
 * 
 * <p>Java class for VimAccountPasswordChangedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VimAccountPasswordChangedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}HostEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VimAccountPasswordChangedEvent")
public class VimAccountPasswordChangedEvent
    extends HostEvent
{


}
