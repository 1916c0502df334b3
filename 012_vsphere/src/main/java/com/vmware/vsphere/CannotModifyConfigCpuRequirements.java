package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * CPU performance related settings cannot be changed for this VirtualMachine
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotModifyConfigCpuRequirements")
public class CannotModifyConfigCpuRequirements
    extends MigrationFault
{


}
