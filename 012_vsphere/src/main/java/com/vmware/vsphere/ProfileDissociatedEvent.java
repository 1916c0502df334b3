/*
 * Binds the XML type ProfileDissociatedEvent to a ProfileEvent subclass with no fields; all
 * marshalled content comes from its superclass.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileDissociatedEvent")
public class ProfileDissociatedEvent
    extends ProfileEvent
{


}
