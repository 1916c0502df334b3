package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Indicates that the source file is only accessible by VMware management agent running on
 * localhost.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotAccessLocalSource")
public class CannotAccessLocalSource
    extends VimFault
{


}
