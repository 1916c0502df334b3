package com.vmware.vsphere.client.network.backup.oxm.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PortGroupBinding.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PortGroupBinding">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="static"/>
 *     &lt;enumeration value="ephemeral"/>
 *     &lt;enumeration value="dynamic"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PortGroupBinding")
@XmlEnum
public enum PortGroupBinding {

    /**
     * The XmlEnumValue string, not the constant name, is what appears in XML. Keep it equal to the
     * constructor argument, because fromValue compares against the stored value.
     */
    @XmlEnumValue("static")
    STATIC("static"),
    @XmlEnumValue("ephemeral")
    EPHEMERAL("ephemeral"),
    @XmlEnumValue("dynamic")
    DYNAMIC("dynamic");
    private final String value;

    PortGroupBinding(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Any unlisted string, including null or an uppercase
     * "STATIC", throws IllegalArgumentException.
     */
    public static PortGroupBinding fromValue(String v) {
        for (PortGroupBinding c : PortGroupBinding.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
