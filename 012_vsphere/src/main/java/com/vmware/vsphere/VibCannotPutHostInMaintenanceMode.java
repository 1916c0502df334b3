package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that the user has requested to put the host in
 *  maintenance mode but a pending issue (for vSphere upgrade manager
 *  VIB upgrade) requires the host to be in maintenance mode before
 *  remediation.
 * 
 * <p>Java class for VibCannotPutHostInMaintenanceMode complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibCannotPutHostInMaintenanceMode">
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
@XmlType(name = "VibCannotPutHostInMaintenanceMode", namespace = "urn:eam")
public class VibCannotPutHostInMaintenanceMode
    extends VibIssue
{


}
