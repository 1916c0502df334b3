package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault is thrown by the EamService API methods when call is
 * received before the service has been properly initialized after
 * it was started.
 * 
 * <p>Java class for EamServiceNotInitialized complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EamServiceNotInitialized">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:eam}EamRuntimeFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EamServiceNotInitialized", namespace = "urn:eam")
public class EamServiceNotInitialized
    extends EamRuntimeFault
{


}
