package com.vmware.vim.sms;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for VasaAuthenticationType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="VasaAuthenticationType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="LoginByToken"/>
 *     &lt;enumeration value="UseSessionId"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "VasaAuthenticationType")
@XmlEnum
public enum VasaAuthenticationType {

    /**
     * The XmlEnumValue text must match the constructor argument, because JAXB uses the annotation
     * and fromValue uses the field.
     */
    @XmlEnumValue("LoginByToken")
    LOGIN_BY_TOKEN("LoginByToken"),
    @XmlEnumValue("UseSessionId")
    USE_SESSION_ID("UseSessionId");
    private final String value;

    VasaAuthenticationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Null or unknown text throws IllegalArgumentException
     * instead of returning null.
     */
    public static VasaAuthenticationType fromValue(String v) {
        for (VasaAuthenticationType c : VasaAuthenticationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
