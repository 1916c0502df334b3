/*
 * Empty JAXB root element that a VslmCancelTaskResponse reply unmarshals into; it holds no data.
 */
package com.vmware.vslm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "VslmCancelTaskResponse")
public class VslmCancelTaskResponse {


}
