/*
 * JAXB binding for the UpdateScsiLunDisplayNameResponse element; with no fields the element has no
 * content.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes this schema type anonymous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateScsiLunDisplayNameResponse")
public class UpdateScsiLunDisplayNameResponse {


}
