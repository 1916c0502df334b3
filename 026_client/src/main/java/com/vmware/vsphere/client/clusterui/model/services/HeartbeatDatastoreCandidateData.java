package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Defines model object that describes a candidate heartbeat datastore for a specific cluster.
 */
@QueryBinding("Datastore")
public class HeartbeatDatastoreCandidateData extends HeartbeatDatastoreBaseData {
   // Determines whether the datastore is in the list of preferred heart beat datastores
   public Boolean isPreferred = false;

   /**
    * Datastore file system type from the summary.
    */
   @Property("Datastore/summary.type")
   transient public String type;

   public List<ManagedObjectReference> accessibleAndMountedHosts;

}
