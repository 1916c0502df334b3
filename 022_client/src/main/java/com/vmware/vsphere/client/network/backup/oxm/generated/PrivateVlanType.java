/*
 * Carries one private VLAN entry of the backup envelope between XML and Java. JAXB is set to field
 * access, so it reads and writes the four attributes straight into the fields, and the getters and
 * setters only pass values through. Because the id is an XML ID, it must be unique in the whole
 * document, and JAXB resolves references to it from other elements.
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
 * <p>Java class for PrivateVlan_Type complex type: a private VLAN (primary and secondary id and
 * the port type), referenced from the port group nodes by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivateVlan_Type")
public class PrivateVlanType {

    /**
     * The collapsing adapter trims the id and folds inner whitespace when reading, so a padded id
     * still matches the references to it.
     */
    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    /**
     * Primary and secondary are primitive ints, so an absent attribute reads as 0 and cannot be
     * told apart from an explicit 0.
     */
    @XmlAttribute(name = "primary", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected int primary;
    @XmlAttribute(name = "secondary", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected int secondary;
    @XmlAttribute(name = "pvlanType", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected PvlanPortType pvlanType;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getPrimary() {
        return primary;
    }

    public void setPrimary(int value) {
        this.primary = value;
    }

    public int getSecondary() {
        return secondary;
    }

    public void setSecondary(int value) {
        this.secondary = value;
    }

    public PvlanPortType getPvlanType() {
        return pvlanType;
    }

    public void setPvlanType(PvlanPortType value) {
        this.pvlanType = value;
    }

}
