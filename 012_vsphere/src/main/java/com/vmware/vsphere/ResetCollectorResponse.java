/*
 * Binds the ResetCollectorResponse root element through JAXB as an object with no data.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Declares no fields, so an instance signals only that the reply arrived.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ResetCollectorResponse")
public class ResetCollectorResponse {


}
