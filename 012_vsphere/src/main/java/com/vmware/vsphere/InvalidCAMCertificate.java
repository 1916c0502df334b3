/*
 * Subtype of InvalidCAMServer bound to the XML type InvalidCAMCertificate, with no fields of its
 * own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidCAMCertificate")
public class InvalidCAMCertificate
    extends InvalidCAMServer
{


}
