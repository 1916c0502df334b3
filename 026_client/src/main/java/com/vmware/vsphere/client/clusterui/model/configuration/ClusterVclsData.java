/*
 * Fetches, as nested datastore rows, the datastores that the cluster's system VM config allows.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("ClusterComputeResource")
public class ClusterVclsData {
   /**
    * Each related datastore is queried with its own binding, giving one element per allowed
    * datastore.
    */
   @Relationship("ClusterComputeResource/configurationEx/systemVMsConfig/allowedDatastores")
   @NestedQueryBinding
   public ClusterVclsDatastoresData[] allowedDatastores;
}
