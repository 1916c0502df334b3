/*
 * Request wrapper for BackupFirmwareConfiguration; its only element is the required _this
 * reference naming the object the call targets.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupFirmwareConfigurationRequestType", propOrder = {
    "_this"
})
public class BackupFirmwareConfigurationRequestType {

    // Stored as _this because this cannot be a Java identifier; getThis and setThis are its
    // accessors.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;


    public ManagedObjectReference getThis() {
        return _this;
    }


    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
