package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EamFault complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EamFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}MethodFault">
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
@XmlType(name = "EamFault", namespace = "urn:eam")
@XmlSeeAlso({
    // Listing these classes makes JAXB bind them whenever EamFault is bound, so a fault whose
    // xsi:type names one of them unmarshals into that class. Drop one and it cannot be read
    // through this context.
    InvalidAgencyScope.class,
    InvalidUrl.class,
    InvalidAgentConfiguration.class
})
public class EamFault
    extends MethodFault
{


}
