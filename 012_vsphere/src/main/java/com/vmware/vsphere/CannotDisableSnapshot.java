package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Snapshots are required by system functionality at this moment and cannot be disabled, for example,
 * a VM in linked clone mode needs snapshot to share disks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDisableSnapshot")
public class CannotDisableSnapshot
    extends VmConfigFault
{


}
