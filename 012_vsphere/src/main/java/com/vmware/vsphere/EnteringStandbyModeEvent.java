/*
 * JAXB mapping of EnteringStandbyModeEvent, a HostEvent with no extra fields; through XmlSeeAlso,
 * JAXB also binds its DrsEnteringStandbyModeEvent subclass.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnteringStandbyModeEvent")
@XmlSeeAlso({
    DrsEnteringStandbyModeEvent.class
})
public class EnteringStandbyModeEvent
    extends HostEvent
{


}
