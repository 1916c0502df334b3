/*
 * JAXB mapping of EnteredStandbyModeEvent, a HostEvent with no extra fields; through XmlSeeAlso,
 * JAXB also binds its DrsEnteredStandbyModeEvent subclass.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnteredStandbyModeEvent")
@XmlSeeAlso({
    DrsEnteredStandbyModeEvent.class
})
public class EnteredStandbyModeEvent
    extends HostEvent
{


}
