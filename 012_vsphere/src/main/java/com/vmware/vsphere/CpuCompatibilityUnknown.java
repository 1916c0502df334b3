package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             The host CPU compatibility cannot be determined.
 *          
 * 
 * <p>Java class for CpuCompatibilityUnknown complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CpuCompatibilityUnknown">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}CpuIncompatible">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CpuCompatibilityUnknown")
public class CpuCompatibilityUnknown
    extends CpuIncompatible
{


}
