package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Represents the capacity and type of a datastore in a Datastore Cluster.
 */
@QueryBinding("Datastore")
public class DsClusterDatastoreData extends IdentifiableQueryBinding {
   /**
    * Feeds the minimum-capacity calculation in DsClusterEditSdrsData.
    */
   @Property("Datastore/summary/capacity")
   public long capacity;

   /**
    * Matched against the literal "NFS41" in getIsNfs41DatastoreCluster.
    */
   @Property("Datastore/summary/type")
   public String type;
}
