/*
 * JAXB binding for the UpdateNetworkResourcePoolResponse element; no fields are declared, so the
 * element has no child content.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type, bound only through the root element annotation below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateNetworkResourcePoolResponse")
public class UpdateNetworkResourcePoolResponse {


}
