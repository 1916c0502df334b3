/*
 * A fault told apart only by its XML type name, adding no fields to HostConnectFault.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAddHostWithFTVmAsStandalone")
public class CannotAddHostWithFTVmAsStandalone
    extends HostConnectFault
{


}
