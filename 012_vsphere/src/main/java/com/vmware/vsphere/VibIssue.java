package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the base fault for faults related to VIB packages on the
 *  host.
 * 
 * <p>Java class for VibIssue complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibIssue">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}AgentIssue">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VibIssue", namespace = "urn:eam")
@XmlSeeAlso({
    // Lists the subclasses for JAXB wherever VibIssue is bound, so an incoming fault of a listed
    // type maps to that subclass. A new subclass needs an entry here.
    VibRequiresManualInstallation.class,
    VibRequiresManualUninstallation.class,
    VibRequiresHostReboot.class,
    VibRequiresHostInMaintenanceMode.class,
    VibCannotPutHostInMaintenanceMode.class,
    VibNotInstalled.class
})
public class VibIssue
    extends AgentIssue
{


}
