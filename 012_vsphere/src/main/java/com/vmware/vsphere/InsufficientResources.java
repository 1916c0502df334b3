/*
 * Subtype of VmNotDeployed bound to the XML type InsufficientResources in the urn:eam namespace,
 * with no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsufficientResources", namespace = "urn:eam")
public class InsufficientResources
    extends VmNotDeployed
{


}
