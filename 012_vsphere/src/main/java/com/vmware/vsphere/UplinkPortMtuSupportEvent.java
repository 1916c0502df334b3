/*
 * Event subclass of DvsHealthStatusChangeEvent that declares no extra fields.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Its own XML type name is the only thing that sets it apart from the parent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UplinkPortMtuSupportEvent")
public class UplinkPortMtuSupportEvent
    extends DvsHealthStatusChangeEvent
{


}
