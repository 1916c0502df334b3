/*
 * Binds the ResetEntityPermissionsResponse root element through JAXB as an object with no data.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * No fields are declared, so the marshalled element has no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ResetEntityPermissionsResponse")
public class ResetEntityPermissionsResponse {


}
