/*
 * JAXB mapping of the EightHostLimitViolated fault, which adds no fields to those inherited from
 * VmConfigFault.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EightHostLimitViolated")
public class EightHostLimitViolated
    extends VmConfigFault
{


}
