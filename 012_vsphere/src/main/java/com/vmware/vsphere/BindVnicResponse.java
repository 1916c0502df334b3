/*
 * Empty JAXB root element for BindVnicResponse; no fields, so there is nothing to read after
 * unmarshalling.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BindVnicResponse")
public class BindVnicResponse {


}
