/*
 * Empty JAXB root element for the EnableResponse message in the urn:eam namespace; it has no
 * fields to read.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnableResponse", namespace = "urn:eam")
public class EnableResponse {


}
