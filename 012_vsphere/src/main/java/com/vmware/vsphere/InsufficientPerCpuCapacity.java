/*
 * Subtype of InsufficientHostCapacityFault bound to the XML type InsufficientPerCpuCapacity; it
 * adds no fields, so only its type name sets it apart.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsufficientPerCpuCapacity")
public class InsufficientPerCpuCapacity
    extends InsufficientHostCapacityFault
{


}
