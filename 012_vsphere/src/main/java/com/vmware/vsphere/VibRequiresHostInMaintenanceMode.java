package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that a VIB package to be installed requires
 *  the host to be in maintenance mode before VIB upgrade remediation.
 *  However, at prepareRemediation() time vSphere upgrade manager 
 *  couldn't ask the host to be in maintenance mode, since cleanInstall
 *  hasn't been performed.
 * 
 * <p>Java class for VibRequiresHostInMaintenanceMode complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibRequiresHostInMaintenanceMode">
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
@XmlType(name = "VibRequiresHostInMaintenanceMode", namespace = "urn:eam")
public class VibRequiresHostInMaintenanceMode
    extends VibIssue
{


}
