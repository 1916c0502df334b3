package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PortAllocation.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PortAllocation">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="elastic"/>
 *     &lt;enumeration value="fixed"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PortAllocation")
@XmlEnum
public enum PortAllocation {

    /**
     * The XmlEnumValue string, not the constant name, is what appears in XML. Keep it equal to the
     * constructor argument, because fromValue matches against that field.
     */
    @XmlEnumValue("elastic")
    ELASTIC("elastic"),
    @XmlEnumValue("fixed")
    FIXED("fixed");
    private final String value;

    PortAllocation(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. An unknown string such as "Fixed", or a null, throws
     * IllegalArgumentException.
     */
    public static PortAllocation fromValue(String v) {
        for (PortAllocation c : PortAllocation.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
