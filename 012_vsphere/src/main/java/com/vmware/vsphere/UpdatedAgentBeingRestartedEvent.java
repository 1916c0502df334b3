/*
 * Event subclass of HostEvent that adds no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The named XML type is all that sets it apart from HostEvent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdatedAgentBeingRestartedEvent")
public class UpdatedAgentBeingRestartedEvent
    extends HostEvent
{


}
