/*
 * Subtype of VimFault bound to the XML type InvalidBmcRole, with no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidBmcRole")
public class InvalidBmcRole
    extends VimFault
{


}
