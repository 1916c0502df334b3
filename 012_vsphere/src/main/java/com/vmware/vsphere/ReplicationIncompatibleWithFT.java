/*
 * Maps the ReplicationIncompatibleWithFT XML type as a ReplicationFault subclass with no fields of
 * its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Only its class sets it apart from sibling faults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationIncompatibleWithFT")
public class ReplicationIncompatibleWithFT
    extends ReplicationFault
{


}
