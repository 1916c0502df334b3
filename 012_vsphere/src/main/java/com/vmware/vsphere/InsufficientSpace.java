/*
 * Subtype of VmNotDeployed bound to the XML type InsufficientSpace in the urn:eam namespace, with
 * no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsufficientSpace", namespace = "urn:eam")
public class InsufficientSpace
    extends VmNotDeployed
{


}
