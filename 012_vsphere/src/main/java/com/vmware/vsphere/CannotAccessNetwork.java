package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The operation on the VM cannot be performed because the VM's configured networks are not
 * accessible.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAccessNetwork")
@XmlSeeAlso({
    // These subclasses are listed so the JAXB context knows them and can bind such faults when
    // they appear in place of this type.
    VMOnConflictDVPort.class,
    LegacyNetworkInterfaceInUse.class,
    VMOnVirtualIntranet.class,
    DestinationSwitchFull.class
})
public class CannotAccessNetwork
    extends CannotAccessVmDevice
{


}
