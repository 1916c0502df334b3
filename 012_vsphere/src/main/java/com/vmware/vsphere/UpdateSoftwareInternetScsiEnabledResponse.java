/*
 * JAXB binding for the UpdateSoftwareInternetScsiEnabledResponse element; no fields are declared,
 * so the element carries no content.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes this an anonymous schema type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateSoftwareInternetScsiEnabledResponse")
public class UpdateSoftwareInternetScsiEnabledResponse {


}
