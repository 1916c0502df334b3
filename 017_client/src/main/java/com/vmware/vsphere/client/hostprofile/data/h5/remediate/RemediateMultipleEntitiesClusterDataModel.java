/*
 * Cluster query that reads only the cluster's name, as the entity name.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ClusterComputeResource")
public class RemediateMultipleEntitiesClusterDataModel {
   @Property("ClusterComputeResource/name")
   public String entityName;
}
