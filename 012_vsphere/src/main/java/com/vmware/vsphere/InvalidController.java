/*
 * Subtype of InvalidDeviceSpec bound to the XML type InvalidController, adding one controllerKey
 * element after the inherited ones.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidController", propOrder = {
    "controllerKey"
})
public class InvalidController
    extends InvalidDeviceSpec
{

    // A primitive int, so it can never be null: an unset key reads as 0 and is still written out.
    protected int controllerKey;

    /**
     * 获取controllerKey属性的值。
     * 
     */
    public int getControllerKey() {
        return controllerKey;
    }

    /**
     * 设置controllerKey属性的值。
     * 
     */
    public void setControllerKey(int value) {
        this.controllerKey = value;
    }

}
