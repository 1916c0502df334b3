/*
 * ApplyProfile subtype that adds one optional activeDirectory element after the inherited
 * properties.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthenticationProfile", propOrder = {
    "activeDirectory"
})
public class AuthenticationProfile
    extends ApplyProfile
{

    // Not marked required, so a null value is left out of the XML instead of being written as an
    // empty element.
    protected ActiveDirectoryProfile activeDirectory;

 
    public ActiveDirectoryProfile getActiveDirectory() {
        return activeDirectory;
    }

    
    public void setActiveDirectory(ActiveDirectoryProfile value) {
        this.activeDirectory = value;
    }

}
