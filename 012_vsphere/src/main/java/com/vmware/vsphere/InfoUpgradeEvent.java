/*
 * Subtype of UpgradeEvent bound to the XML type InfoUpgradeEvent; it declares no fields and reuses
 * all inherited data.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InfoUpgradeEvent")
public class InfoUpgradeEvent
    extends UpgradeEvent
{


}
