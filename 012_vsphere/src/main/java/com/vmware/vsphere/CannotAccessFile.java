package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Thrown when the service cannot access file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAccessFile")
public class CannotAccessFile
    extends FileFault
{


}
