/*
 * Depot kinds; toString returns the lowercase value, e.g. ZIP prints "zip", not the constant name.
 */
package com.vmware.vsphere.client.h5.autodeploy.depot;

/**
 * Enum with different depot types.
 *
 */
public enum DepotType {
    ONLINE ("online"),
    ZIP ("zip"),
    USER ("user");

    private final String _value;

    DepotType(String val) {
        _value = val;
    }

    @Override
    public String toString() {
        return _value;
    }
}
