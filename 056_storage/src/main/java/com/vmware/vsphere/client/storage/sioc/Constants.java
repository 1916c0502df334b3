/*
 * Defines the SIOC property keys for shares, IOPS limit and datastore percent shares, related VM
 * and datastore property names, a value meaning unlimited IOPS, and the three SIOC keys as an
 * array and a read-only set.
 */
package com.vmware.vsphere.client.storage.sioc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains constants used in the SIOC module.
 */
public class Constants {
    /** Sioc filetypes common module properties. */
    public static final String SIOC_SHARES_VALUE = "sioc.sharesValue";
    public static final String SIOC_LIMIT_IOPS = "sioc.limitIOPs";

    public static final String SIOC_DATASTORE_PERCENT_SHARES =
            "sioc.datastorePercentShares";

    public static final String VM_VIRTUAL_DISKS = "virtualDisks";

    public static final String DATASTORE_SHARES_VALUE = "sharesValue";

    /** SIOC datastore constant properties. */
    public static final int IOPS_UNLIMITED_VALUE = -1;

    /**
     * Holds only the three "sioc." keys; the VM and datastore names are not included.
     */
    public static final String[] ALL_PROPERTIES = new String[] {
        SIOC_SHARES_VALUE,
        SIOC_LIMIT_IOPS,
        SIOC_DATASTORE_PERCENT_SHARES
    };

    /**
     * Built once from the array when the class loads; add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static final Set<String> ALL_PROPERTIES_SET =
            Collections.unmodifiableSet(
                    new HashSet<String>(Arrays.asList(ALL_PROPERTIES)));
}
