/*
 * JAXB binding for the UpdatePhysicalNicLinkSpeedResponse element; no fields are declared, so only
 * the bare element is exchanged.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type, bound through the root element name alone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdatePhysicalNicLinkSpeedResponse")
public class UpdatePhysicalNicLinkSpeedResponse {


}
