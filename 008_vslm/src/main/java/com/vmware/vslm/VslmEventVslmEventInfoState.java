/*
 * Binds the XML strings success and error to the two enum constants, both for JAXB and for lookup
 * by hand through fromValue.
 */
package com.vmware.vslm;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VslmEventVslmEventInfoState")
@XmlEnum
public enum VslmEventVslmEventInfoState {

    @XmlEnumValue("success")
    SUCCESS("success"),
    @XmlEnumValue("error")
    ERROR("error");
    private final String value;

    VslmEventVslmEventInfoState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants with an exact, case-sensitive match, so "error" gives ERROR, while
     * "Error", unknown text or null throws IllegalArgumentException.
     */
    public static VslmEventVslmEventInfoState fromValue(String v) {
        for (VslmEventVslmEventInfoState c: VslmEventVslmEventInfoState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
