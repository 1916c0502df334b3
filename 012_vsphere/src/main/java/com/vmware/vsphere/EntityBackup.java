/*
 * JAXB mapping of the EntityBackup type, which adds no fields to those inherited from DynamicData.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityBackup")
public class EntityBackup
    extends DynamicData
{


}
