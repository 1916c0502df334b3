/*
 * Carries one access VLAN of the backup envelope between XML and Java. JAXB fills the id and vlan
 * attributes directly into the fields, and the accessors only pass them through. The id is an XML
 * ID, unique in the document, and other elements point to it.
 */
package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for VlanAccess_Type complex type: a single VLAN id, referenced from the port
 * group nodes by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VlanAccess_Type")
public class VlanAccessType {

    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    /**
     * Nothing here checks the range of the number, and a missing attribute gives 0.
     */
    @XmlAttribute(name = "vlan", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected int vlan;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int value) {
        this.vlan = value;
    }

}
