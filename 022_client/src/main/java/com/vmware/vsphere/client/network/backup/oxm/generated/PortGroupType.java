package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PortGroupType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PortGroupType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="standard"/>
 *     &lt;enumeration value="uplink"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PortGroupType")
@XmlEnum
public enum PortGroupType {

    /**
     * The XmlEnumValue string, not the constant name, is what appears in XML. Keep it equal to the
     * constructor argument, because fromValue matches against that field.
     */
    @XmlEnumValue("standard")
    STANDARD("standard"),
    @XmlEnumValue("uplink")
    UPLINK("uplink");
    private final String value;

    PortGroupType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. An unknown string such as "Uplink", or a null, throws
     * IllegalArgumentException.
     */
    public static PortGroupType fromValue(String v) {
        for (PortGroupType c : PortGroupType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
