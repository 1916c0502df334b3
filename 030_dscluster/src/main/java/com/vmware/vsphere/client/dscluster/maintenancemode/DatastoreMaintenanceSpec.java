package com.vmware.vsphere.client.dscluster.maintenancemode;

import com.vmware.vise.core.model.annotation.optional;

/**
 * Defines the maintenance operation required on a datastore
 */
public class DatastoreMaintenanceSpec {

    /**
    * The type of maintenance operation that needs to be performed, i.e.
    * entering maintenance mode, exiting, or
    * applying recommendations
    */
    public MaintenanceOpType maintenanceOpType;

    /**
     * If the maintenance operation requested is to apply sdrs recommendations, keys of those
     * recommendations is required. Otherwise, it is not specified.
     */
    @optional
    public String[] keys;

    /**
     * Only applyRecommendations uses the keys field; for enter and exit it stays unset.
     */
    public enum MaintenanceOpType {
        enter,
        exit,
        applyRecommendations
    }
}
