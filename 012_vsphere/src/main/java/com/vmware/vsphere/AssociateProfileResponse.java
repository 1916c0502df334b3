/*
 * Empty JAXB root element for AssociateProfileResponse; with no fields, marshalling writes only
 * the element itself and unmarshalling fills nothing.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AssociateProfileResponse")
public class AssociateProfileResponse {


}
