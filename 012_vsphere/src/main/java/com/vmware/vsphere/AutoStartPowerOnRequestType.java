/*
 * Request wrapper whose single required element is the _this reference naming the object the
 * AutoStartPowerOn call targets.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutoStartPowerOnRequestType", propOrder = {
    "_this"
})
public class AutoStartPowerOnRequestType {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;

 
    // Named getThis because this is a Java keyword, which is also why the field has a leading
    // underscore.
    public ManagedObjectReference getThis() {
        return _this;
    }

   
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
