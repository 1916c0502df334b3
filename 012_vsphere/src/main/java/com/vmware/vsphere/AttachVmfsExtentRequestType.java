/*
 * Holds the three inputs of an AttachVmfsExtent request, which JAXB binds field by field and
 * writes in the propOrder sequence _this, vmfsPath, extent.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttachVmfsExtentRequestType", propOrder = {
    "_this",
    "vmfsPath",
    "extent"
})
public class AttachVmfsExtentRequestType {

    // Marked required for the schema, but Java still leaves it null until setThis is called.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String vmfsPath;
    @XmlElement(required = true)
    protected HostScsiDiskPartition extent;

  
    // The accessor is named getThis and the field _this because this is a reserved word in Java.
    public ManagedObjectReference getThis() {
        return _this;
    }

   
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

 
    public String getVmfsPath() {
        return vmfsPath;
    }

 
    public void setVmfsPath(String value) {
        this.vmfsPath = value;
    }


    // Returns the partition object itself, so changes made through it show up in this request.
    public HostScsiDiskPartition getExtent() {
        return extent;
    }

    
    public void setExtent(HostScsiDiskPartition value) {
        this.extent = value;
    }

}
