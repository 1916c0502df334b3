package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base fault for EamService exceptions.
 * 
 * <p>Java class for EamRuntimeFault complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EamRuntimeFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}RuntimeFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EamRuntimeFault", namespace = "urn:eam")
@XmlSeeAlso({
    // Lists the subclasses so JAXB knows them when a fault arrives typed as one of them. A
    // subclass left out here, and not registered elsewhere, is not recognised through this class
    // when the fault is read.
    EamAppFault.class,
    EamIOFault.class,
    EamInvalidLogin.class,
    EamInvalidVibPackage.class,
    NotAuthorized.class,
    EamServiceNotInitialized.class,
    EamSystemFault.class,
    NoConnectionToVCenter.class
})
public class EamRuntimeFault
    extends RuntimeFault
{


}
