/*
 * Binds a Datastore query to its host mounts and, through the Datastore/hostKey relationship, to
 * nested per-host query results.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.Datastore;

@QueryBinding("Datastore")
public class DatastoreConnectivityData extends IdentifiableQueryBinding {

   @Property("Datastore/hostMount")
   public Datastore.HostMount[] hostMounts;

   /**
    * Both nested arrays follow the same hostKey relationship, so each holds data for the hosts
    * linked to this datastore.
    */
   @NestedQueryBinding
   @Relationship("Datastore/hostKey")
   public HostConnectivityData[] hostsData;

   @NestedQueryBinding
   @Relationship("Datastore/hostKey")
   public VmknicBindingCapabilityData[] vmknicBindingCapabilityData;
}
