package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An attempt to decrypt passwords contained in the customization specification failed. The
 * customization specification was likely created on a different machine, and the copy process left
 * the passwords in encrypted form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDecryptPasswords")
public class CannotDecryptPasswords
    extends CustomizationFault
{


}
