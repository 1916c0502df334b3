/*
 * JAXB binding for the empty UpdateResponse element, which sits in the urn:eam namespace and not
 * the default one.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element needs the explicit namespace so that it matches urn:eam documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateResponse", namespace = "urn:eam")
public class UpdateResponse {


}
