package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This event records that an operation on the host was canceled. For example, if the host is
 * entering maintenance mode, the administrator or user could cancel that task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CanceledHostOperationEvent")
public class CanceledHostOperationEvent
    extends HostEvent
{


}
