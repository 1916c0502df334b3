/*
 * Binds the two XML strings preFcdMigrateEvent and postFcdMigrateEvent to enum constants, both for
 * JAXB and for lookup by hand through fromValue.
 */
package com.vmware.vslm;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VslmEventType")
@XmlEnum
public enum VslmEventType {

    @XmlEnumValue("preFcdMigrateEvent")
    PRE_FCD_MIGRATE_EVENT("preFcdMigrateEvent"),
    @XmlEnumValue("postFcdMigrateEvent")
    POST_FCD_MIGRATE_EVENT("postFcdMigrateEvent");
    private final String value;

    VslmEventType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants with an exact, case-sensitive match, so "postFcdMigrateEvent" gives
     * POST_FCD_MIGRATE_EVENT, while unknown text or null throws IllegalArgumentException.
     */
    public static VslmEventType fromValue(String v) {
        for (VslmEventType c: VslmEventType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
