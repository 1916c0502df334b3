package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that the VIB file contained in a agency is not
 *  in VIB format, probably due to a download failure.
 * 
 * <p>Java class for VibInvalidFormat complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibInvalidFormat">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}VibNotInstalled">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VibInvalidFormat", namespace = "urn:eam")
public class VibInvalidFormat
    extends VibNotInstalled
{


}
