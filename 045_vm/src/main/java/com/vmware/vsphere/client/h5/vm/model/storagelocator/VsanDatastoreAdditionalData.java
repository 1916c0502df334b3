/*
 * Data Layer query binding on Datastore objects that follows the serverHosts relationship to each
 * host. It reads each host's cluster property into the clusters array.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("Datastore")
public class VsanDatastoreAdditionalData extends IdentifiableQueryBinding {
   @Relationship("Datastore/serverHosts")
   @Property("HostSystem/cluster")
   public ManagedObjectReference[] clusters;
}
