/*
 * JAXB binding for the UpdateLocalSwapDatastoreResponse element; with no fields, marshalling
 * yields an empty element and unmarshalling reads nothing.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access plus an anonymous type, since nothing is exposed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateLocalSwapDatastoreResponse")
public class UpdateLocalSwapDatastoreResponse {


}
