/*
 * Subtype of MethodFault bound to the XML type InvalidCollectorVersion, with no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidCollectorVersion")
public class InvalidCollectorVersion
    extends MethodFault
{


}
