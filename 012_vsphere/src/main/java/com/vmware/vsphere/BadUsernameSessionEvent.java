/*
 * SessionEvent subtype that adds one required ipAddress element, kept as free text with no format
 * check.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BadUsernameSessionEvent", propOrder = {
    "ipAddress"
})
public class BadUsernameSessionEvent
    extends SessionEvent
{

    // Holds whatever string is set or unmarshalled; nothing here checks that it is a well-formed
    // address.
    @XmlElement(required = true)
    protected String ipAddress;

  
    public String getIpAddress() {
        return ipAddress;
    }

     
    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

}
