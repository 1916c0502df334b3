package com.vmware.vsphere.client.network.backup.oxm.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for VlanTrunk_Type complex type: a VLAN trunk made of ranges, referenced from
 * the port group nodes by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VlanTrunk_Type", propOrder = {"vlanTrunkRange"})
public class VlanTrunkType {

    @XmlElement(name = "VlanTrunkRange")
    protected List<VlanTrunkRangeType> vlanTrunkRange;
    @XmlAttribute(name = "id", namespace = "http://vmware.com/vds/envelope/1", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets the value of the vlanTrunkRange property: the live list, created on first access.
     */
    public List<VlanTrunkRangeType> getVlanTrunkRange() {
        if (vlanTrunkRange == null) {
            vlanTrunkRange = new ArrayList<VlanTrunkRangeType>();
        }
        return this.vlanTrunkRange;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
