/*
 * JAXB mapping of the ErrorUpgradeEvent type, which adds no fields to those inherited from
 * UpgradeEvent.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorUpgradeEvent")
public class ErrorUpgradeEvent
    extends UpgradeEvent
{


}
