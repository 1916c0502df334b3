/*
 * Fault type with no fields of its own; its content comes only from InvalidCAMServer.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CAMServerRefusedConnection")
public class CAMServerRefusedConnection
    extends InvalidCAMServer
{


}
