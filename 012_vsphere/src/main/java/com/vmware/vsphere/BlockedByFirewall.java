/*
 * Fault type with no fields of its own; its serialized content comes entirely from
 * HostConfigFault.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BlockedByFirewall")
public class BlockedByFirewall
    extends HostConfigFault
{


}
