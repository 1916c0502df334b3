package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.Datastore;

/**
 * Extracts data from {@link Datastore} which represents data needed for fill <code>DatastoreConnectivityItem[]</code>
 * Should be initialized with <code>ManagedObjectReference[]</code> of datastores
 */
@QueryBinding("Datastore")
public class DatastoreConnectivityData extends IdentifiableQueryBinding {
   /**
    * Raw host mount entries of the datastore.
    */
   @Property("Datastore/hostMount")
   public Datastore.HostMount[] hostMounts;

   /**
    * Filled by a nested query that follows the Datastore/hostKey relationship, not by a direct
    * datastore property.
    */
   @NestedQueryBinding
   @Relationship("Datastore/hostKey")
   public HostConnectivityData[] hostsData;
}
