package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault records that the VIB file contained in a agency isn't
 *  installed either because or transferring it onto the host or
 *  installing it on the host, or it is in the wrong format.
 * 
 * <p>Java class for VibNotInstalled complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VibNotInstalled">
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
@XmlType(name = "VibNotInstalled", namespace = "urn:eam")
@XmlSeeAlso({
    // Reached through VibIssue, which lists VibNotInstalled. These entries let JAXB map the two
    // deeper subclasses as well.
    VibInvalidFormat.class,
    CannotAccessAgentVib.class
})
public class VibNotInstalled
    extends VibIssue
{


}
