/*
 * JAXB binding for the UpdateVirtualMachineFiles_TaskResponse element, whose single child
 * returnval holds a managed object reference.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder lists the one child, and the root name keeps the underscore that the Java class
 * name drops.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpdateVirtualMachineFiles_TaskResponse")
public class UpdateVirtualMachineFilesTaskResponse {

    // Marked required in the schema, yet the field itself may still be null on a fresh instance.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * 获取returnval属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getReturnval() {
        // Returns the stored reference as is, null until it is set or unmarshalled.
        return returnval;
    }

    /**
     * 设置returnval属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setReturnval(ManagedObjectReference value) {
        // Replaces the reference with no checks; passing null clears it.
        this.returnval = value;
    }

}
