/*
 * Subtype of LicenseEvent bound to the XML type IncorrectHostInformationEvent; it adds no fields,
 * so only its type name sets it apart.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncorrectHostInformationEvent")
public class IncorrectHostInformationEvent
    extends LicenseEvent
{


}
