/*
 * Event subclass of DvsHealthStatusChangeEvent that adds no fields of its own.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the XML type name sets it apart from its parent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UplinkPortMtuNotSupportEvent")
public class UplinkPortMtuNotSupportEvent
    extends DvsHealthStatusChangeEvent
{


}
