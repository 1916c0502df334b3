package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PvlanPortType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PvlanPortType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="community"/>
 *     &lt;enumeration value="isolated"/>
 *     &lt;enumeration value="promiscuous"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PvlanPortType")
@XmlEnum
public enum PvlanPortType {

    /**
     * The XmlEnumValue string, not the constant name, is what appears in XML. Keep it equal to the
     * constructor argument, because fromValue compares against the stored value.
     */
    @XmlEnumValue("community")
    COMMUNITY("community"),
    @XmlEnumValue("isolated")
    ISOLATED("isolated"),
    @XmlEnumValue("promiscuous")
    PROMISCUOUS("promiscuous");
    private final String value;

    PvlanPortType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Any unlisted string, including null or an uppercase
     * "ISOLATED", throws IllegalArgumentException.
     */
    public static PvlanPortType fromValue(String v) {
        for (PvlanPortType c : PvlanPortType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
