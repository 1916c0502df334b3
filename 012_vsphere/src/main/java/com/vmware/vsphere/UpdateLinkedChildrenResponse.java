/*
 * JAXB binding for the UpdateLinkedChildrenResponse XML element, which carries no child content
 * because the class has no fields.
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
@XmlRootElement(name = "UpdateLinkedChildrenResponse")
public class UpdateLinkedChildrenResponse {


}
