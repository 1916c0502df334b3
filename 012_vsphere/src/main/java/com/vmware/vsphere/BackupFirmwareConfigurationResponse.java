/*
 * Root element for the BackupFirmwareConfiguration reply; the single required returnval string is
 * the whole result.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "BackupFirmwareConfigurationResponse")
public class BackupFirmwareConfigurationResponse {

    // Plain String, so after unmarshalling it holds the element's text as sent.
    @XmlElement(required = true)
    protected String returnval;

    public String getReturnval() {
        return returnval;
    }


    public void setReturnval(String value) {
        this.returnval = value;
    }

}
