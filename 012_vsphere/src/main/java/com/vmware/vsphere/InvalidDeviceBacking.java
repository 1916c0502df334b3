/*
 * Subtype of InvalidDeviceSpec bound to the XML type InvalidDeviceBacking, with no fields of its
 * own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDeviceBacking")
public class InvalidDeviceBacking
    extends InvalidDeviceSpec
{


}
