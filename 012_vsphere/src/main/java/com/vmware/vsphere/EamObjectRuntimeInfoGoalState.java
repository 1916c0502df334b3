package com.vmware.vsphere;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EamObjectRuntimeInfoGoalState.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="EamObjectRuntimeInfoGoalState">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="enabled"/>
 *     &lt;enumeration value="disabled"/>
 *     &lt;enumeration value="uninstalled"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "EamObjectRuntimeInfoGoalState", namespace = "urn:eam")
@XmlEnum
public enum EamObjectRuntimeInfoGoalState {

    @XmlEnumValue("enabled")
    ENABLED("enabled"),
    @XmlEnumValue("disabled")
    DISABLED("disabled"),
    @XmlEnumValue("uninstalled")
    UNINSTALLED("uninstalled");
    private final String value;

    EamObjectRuntimeInfoGoalState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive: "Enabled" is rejected. An unknown string throws
     * IllegalArgumentException with that string as its message. Null is never equal, so it throws
     * too, with a null message.
     */
    public static EamObjectRuntimeInfoGoalState fromValue(String v) {
        for (EamObjectRuntimeInfoGoalState c: EamObjectRuntimeInfoGoalState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
