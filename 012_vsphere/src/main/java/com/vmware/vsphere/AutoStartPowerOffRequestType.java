/*
 * Request wrapper whose only element is the required _this reference, which names the object the
 * AutoStartPowerOff call targets.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutoStartPowerOffRequestType", propOrder = {
    "_this"
})
public class AutoStartPowerOffRequestType {

    // Required by the schema, but nothing here checks it, so a request built without setThis
    // carries null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    
    public ManagedObjectReference getThis() {
        return _this;
    }

   
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
