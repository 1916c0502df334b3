/*
 * Empty JAXB root element for the VslmDetachTagFromVStorageObjectResponse reply, which carries no
 * fields.
 */
package com.vmware.vslm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty XmlType name makes the type anonymous, bound only through its root element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "VslmDetachTagFromVStorageObjectResponse")
public class VslmDetachTagFromVStorageObjectResponse {


}
