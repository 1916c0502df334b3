package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Holds information about the connectivity for the specific host.
 */
@QueryBinding("HostSystem")
public class DsClusterConnectivityHostData extends HostData {
   /**
    * These two fields carry no binding annotation, so the query leaves them at defaults until
    * callers assign them.
    */
   public int connectedDatastoresCount;
   public String datastoresConnectionStatus;

   /**
    * Represents the host's mounted datastores
    */
   @NestedQueryBinding
   @Relationship("HostSystem/datastore")
   public transient DsClusterConnectivityDatastoreData[] datastores;
}
