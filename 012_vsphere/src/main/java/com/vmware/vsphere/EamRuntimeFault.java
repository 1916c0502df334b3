package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EamRuntimeFault complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EamRuntimeFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}RuntimeFault">
 *       &lt;sequence>
 *       &lt;/sequence>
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
    // JAXB binds these listed classes whenever EamRuntimeFault is bound, so faults typed as
    // EamInvalidLogin or the other listed names unmarshal into their own classes. Removing one
    // changes which class the caller receives.
    EamInvalidLogin.class,
    NotAuthorized.class,
    NoConnectionToVCenter.class
})
public class EamRuntimeFault
    extends RuntimeFault
{


}
