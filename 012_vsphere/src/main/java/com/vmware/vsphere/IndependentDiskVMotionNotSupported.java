/*
 * Subtype of MigrationFeatureNotSupported bound to the XML type
 * IndependentDiskVMotionNotSupported, with no fields of its own, so it carries only the data
 * inherited from its parent.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndependentDiskVMotionNotSupported")
public class IndependentDiskVMotionNotSupported
    extends MigrationFeatureNotSupported
{


}
