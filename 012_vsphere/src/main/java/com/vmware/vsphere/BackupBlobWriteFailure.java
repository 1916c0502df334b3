/*
 * DvsFault subtype that records a failed blob write as an entity name string, an entity type
 * string and a nested LocalizedMethodFault. JAXB writes all three after the inherited DvsFault
 * properties, in the order that propOrder sets.
 */
package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupBlobWriteFailure", propOrder = {
    "entityName",
    "entityType",
    "fault"
})
public class BackupBlobWriteFailure
    extends DvsFault
{

    // Required in the schema; the setters do no checking, so leaving this unset marshals a fault
    // without the element.
    @XmlElement(required = true)
    protected String entityName;
    @XmlElement(required = true)
    protected String entityType;
    // A nested fault object rather than a message string, marshalled as its own complex element
    // inside this one.
    @XmlElement(required = true)
    protected LocalizedMethodFault fault;


    public String getEntityName() {
        return entityName;
    }


    public void setEntityName(String value) {
        this.entityName = value;
    }


    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String value) {
        this.entityType = value;
    }

    
    public LocalizedMethodFault getFault() {
        return fault;
    }

 
    public void setFault(LocalizedMethodFault value) {
        this.fault = value;
    }

}
