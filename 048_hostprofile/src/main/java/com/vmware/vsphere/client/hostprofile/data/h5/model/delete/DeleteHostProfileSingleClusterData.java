package com.vmware.vsphere.client.hostprofile.data.h5.model.delete;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Data holder class that holds information for one, associated with host profile cluster.
 */
@QueryBinding("ClusterComputeResource")
public class DeleteHostProfileSingleClusterData {

   /**
    * Field names match DeleteHostProfileSingleHostData, so getAssociatedEntities maps both the
    * same way.
    */
   @Property("ClusterComputeResource/name")
   public String entityName;

   @Property("ClusterComputeResource/primaryIconId")
   public String primaryIconId;
}
