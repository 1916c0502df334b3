/*
 * JAXB mapping of the ExitMaintenanceModeEvent type, which adds no fields to those inherited from
 * HostEvent.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExitMaintenanceModeEvent")
public class ExitMaintenanceModeEvent
    extends HostEvent
{


}
