/*
 * Maps the RequestCanceled XML type as a RuntimeFault subclass that adds no fields.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Its meaning lies wholly in its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestCanceled")
public class RequestCanceled
    extends RuntimeFault
{


}
