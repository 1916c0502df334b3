/*
 * Binds the RenameCustomizationSpecResponse root element through JAXB; instances carry no values.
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
@XmlRootElement(name = "RenameCustomizationSpecResponse")
public class RenameCustomizationSpecResponse {


}
