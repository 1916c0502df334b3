package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Virtual Machines with version based linked clones cannot be migrated using vCenter Base Edition or
 * esx.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotMoveVmWithNativeDeltaDisk")
public class CannotMoveVmWithNativeDeltaDisk
    extends MigrationFault
{


}
