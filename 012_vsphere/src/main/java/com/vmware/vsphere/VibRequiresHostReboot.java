package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that a reboot is required on the host before
 *  VIB upgrade. Please refer to reboot-required for more details.
 * 
 * <p>Java class for VibRequiresHostReboot complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibRequiresHostReboot">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}VibIssue">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VibRequiresHostReboot", namespace = "urn:eam")
public class VibRequiresHostReboot
    extends VibIssue
{


}
