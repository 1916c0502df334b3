/*
 * JAXB binding for the UpdateModuleOptionStringResponse element; the class holds no fields, so the
 * element is always empty.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The anonymous type name ties this type to its root element only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateModuleOptionStringResponse")
public class UpdateModuleOptionStringResponse {


}
