/*
 * Subtype of NotEnoughLicenses bound to the XML type IncorrectHostInformation; it adds no fields,
 * so only its type name sets it apart.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncorrectHostInformation")
public class IncorrectHostInformation
    extends NotEnoughLicenses
{


}
