/*
 * Carries one range of a VLAN trunk between XML and Java, with JAXB writing the start and end
 * attributes directly into the fields.
 */
package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VlanTrunkRange_Type complex type: one range (start to end, inclusive) of a
 * VLAN trunk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VlanTrunkRange_Type")
public class VlanTrunkRangeType {

    /**
     * Nothing here checks that start is at most end, and an absent attribute leaves the int at 0.
     */
    @XmlAttribute(name = "start", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected int start;
    @XmlAttribute(name = "end", namespace = "http://vmware.com/vds/envelope/1", required = true)
    protected int end;

    public int getStart() {
        return start;
    }

    public void setStart(int value) {
        this.start = value;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int value) {
        this.end = value;
    }

}
