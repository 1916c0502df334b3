package com.vmware.o6jia.context;

/**
 * How many OSGi services an imported reference needs: a loose reference may stay unresolved
 * (null, or an empty list), a mandatory one must find a service. The values are the ones written
 * in the "cardinality" property of a reference bean.
 */
public enum Cardinality {
    SingleReferenceLoose("0..1"),
    SingleReferenceMandatory("1..1");

    private final String value;

    Cardinality(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static Cardinality getCardinalityByValue(String value) {
        for (Cardinality cardinality : values()) {
            if (cardinality.value.equals(value)) {
                return cardinality;
            }
        }
        throw new IllegalArgumentException("Unknown cardinality: " + value);
    }
}
